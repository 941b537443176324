/*
 * Handles the touchscreen UI's payment requests. A path token picks an operation, and each
 * operation reads a payment description from the request. It then drives either a payment terminal
 * client (in a local session, or by forwarding to the Terminal that hosts it) or a host client
 * found by payment-type URL, and answers with a Status plus, where relevant, the order, a prompt
 * or a print object. Work on the current order runs under the order manager's order lock, and
 * order rewrites also take the order safe's write lock keyed by the order's remote id. Sale, auth
 * and refund go through process; adjust and cancel change an existing payment; the gift-card
 * operations use a temporary Payment that is released before they return.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.URL;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.MainSelection;
import com.selnoto.PaymentTerminal;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.frontdeskanywhere.PaymentHandler;
import com.selnoto.net.Security;
import com.selnoto.one.ui.Order;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerClient;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.TipAdjustInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Has no fields and only static methods. Each entry point works on the process-wide current order,
 * user and terminal that it reads from Manager, so callers need no instance and share that state.
 */
public class PaymentRest {

    /**
     * Takes one token from tokens and dispatches on it, so the caller must already have consumed
     * any leading path tokens. Each case runs only for POST requests. A GET, an empty tokenizer or
     * an unknown token all return null, and the caller decides what a null response means. Sale,
     * auth and refund all map to process, which picks the transaction kind from the order type and
     * the payment type, not from the token. A sale payment posted to auth therefore still runs as
     * a sale.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestMsg, Store store, Terminal terminal, StringTokenizer tokens) throws Exception {
        UIResponseEventMessage responseMsg = null;
		if (tokens.hasMoreElements()) {
            String token = tokens.nextToken();
            switch (token) {
                case "adjust":
                    if (requestMsg.isPost()) {
                        responseMsg = adjust(requestMsg, store, terminal);
                    }
                    break;
                case "cancel":
                    if (requestMsg.isPost()) {
                        responseMsg = cancel(requestMsg, store, terminal);
                    }
                    break;
                case "sale":
                    if (requestMsg.isPost()) {
                        responseMsg = process(requestMsg, store, terminal);
                    }
                    break;
                case "auth":
                    if (requestMsg.isPost()) {
                        responseMsg = process(requestMsg, store, terminal);
                    }
                    break;
                case "refund":
                    if (requestMsg.isPost()) {
                        responseMsg = process(requestMsg, store, terminal);
                    }
                    break;
                case "tips":
                    if (requestMsg.isPost()) {
                        responseMsg = getPaymentTips(requestMsg, store, terminal);
                    }
                    break;
                case "verify":
                    if (requestMsg.isPost()) {
                        responseMsg = verify(requestMsg, store, terminal);
                    }
                    break;
                case "transfer":
                    if (requestMsg.isPost()) {
                        responseMsg = transfer(requestMsg, store, terminal);
                    }
                    break;
                case "balance":
                    if (requestMsg.isPost()) {
                        responseMsg = getBalance(requestMsg, store, terminal);
                    }
                    break;
                case "addBalance":
                    if (requestMsg.isPost()) {
                        // addBalance and activate share the same addBalance method. Passing false
                        // makes addGiftCardBalance call the add-balance operation of the terminal
                        // or gift client instead of the activate operation.
                        responseMsg = addBalance(requestMsg, store, terminal, false);
                    }
                    break;
                case "activate":
                    if (requestMsg.isPost()) {
                        responseMsg = activate(requestMsg, store, terminal);
                    }
                    break;
            }
        }
        return responseMsg;
	}

    /**
     * Runs a new payment against the current order in two locked phases. First verifyPayment
     * checks the request against the order. Then, after the lock is released and taken again, the
     * payment is created, sent to the payment terminal or to the host URL, and on approval posted
     * to the order. The response list holds the request payment again when split parts remain,
     * then the Status, then whatever postProcessPayment returned. A missing current order gives an
     * error Status with no message. A body that is not a NewPaymentInfo gives "Invalid request.".
     */
    protected static UIResponseEventMessage process(UIRequestEventMessage requestMsg, Store store, Terminal terminal) throws Exception {
        User user = Manager.getUser();
        // The user from getForcedByUser is sent as MANAGER_ID for bill payments, or -1 when it is
        // null. It is not used on any other path in this method.
        User forcedByUser = requestMsg.getForcedByUser(store);
        boolean kiosk = terminal.isKiosk();
        UIResponseEventMessage responseMsg;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        if (requestMsg.getMappable() instanceof NewPaymentInfo) {
            NewPaymentInfo payment = (NewPaymentInfo)requestMsg.getMappable();
            Status status;
            // The first lock span covers only verification. Any failing Status from verifyPayment
            // ends the request and is returned as it is, before newPayment is called, so nothing
            // is added to the order.
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if (order != null) {
                    status = payment.verifyPayment(requestMsg, store, terminal, order, payment.getCustomer());
                } else {
                    status = new Status();
                    status.setError(true);
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
            if (status.isSuccess()) {
                // A payment that names a cash drawer is stopped when isLimitReached reports the
                // limit for that drawer. The Status it was given then becomes the whole response,
                // and no payment is created. The check runs only when this thread does not hold
                // the order lock.
                if (payment.getCashDrawer() != null && !Manager.getOrderManager().getOrderLock().isHeldByCurrentThread() && payment.getCashDrawer().isLimitReached(store, true, status)) {
                    responseMsg = Application.generateResponseMessage(requestMsg, status);
                } else {
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        CustomerOrder order = Manager.getOrderManager().getOrder();
                        // newPayment creates the Payment for this order. When processed is still
                        // false near the end, this object is released. That covers declines,
                        // prompts, exceptions and missing URLs alike.
                        Payment paymentObj = Manager.getOrderManager().newPayment(order);
                        List<Mappable> forcedList = new ArrayList<>();
                        // Order type -9 is a refund order, payment type 10 a credit authorization
                        boolean refund = order.getType() == CustomerOrder.TYPE_REFUND;
                        boolean auth = payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY;
                        boolean processed = false;
                        CustomerOrder oldOrder = null;
                        // switchPricingNewPayment is told whether the tender is cash. It runs
                        // before populatePayment fills paymentObj from the request, so the order's
                        // pricing is switched before the payment is populated.
                        order.switchPricingNewPayment(store, payment.getType() == Payment.PAYMENT_CASH);
                        payment.populatePayment(store, terminal, user, paymentObj);
                        // Types that the terminal's payment terminal supports go to its
                        // TerminalClient. Every other type goes through a host URL looked up by
                        // payment type, or is accepted locally when no URL is configured and the
                        // type is not a card type.
                        if (terminal.isSupportedByPaymentTerminal(store, payment.getType())) {
                            TerminalClient terminalClient = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                            if (terminalClient != null) {
                                // The requested amounts are kept before the device call, because
                                // that call can change the amounts on paymentObj. The approved
                                // values are compared with these copies below to choose between
                                // the partial and the full approval message.
                                long subTotal = paymentObj.getSubTotal();
                                long surcharge = paymentObj.getSurcharge();
                                long gratuity = paymentObj.getGratuity();
                                long tip = paymentObj.getTip();
                                paymentObj.setPaymentTerminal(terminal.getPaymentTerminal());
                                // TAX is placed on the payment as a plain value only for the
                                // length of the device call. It is removed afterwards whatever the
                                // outcome, because the removal sits after the catch and so also
                                // runs after an exception.
                                paymentObj.setValue("TAX", Long.toString(paymentObj.getTax()));
                                try {
                                    // If the session does not start, no device call is made, and
                                    // the payment is reported as an error.
                                    if (terminalClient.startSession(store, Manager.getTerminal())) {
                                        boolean result;
                                        try {
                                            // A refund order wins over auth and force. Force
                                            // applies only to payments that are neither refunds
                                            // nor authorizations. endSession runs in the finally
                                            // block, so the session is closed even when the device
                                            // call throws.
                                            if (refund) {
                                                result = terminalClient.refund(store, Manager.getTerminal(), paymentObj, new Contact());
                                            } else if (auth) {
                                                result = terminalClient.authorize(store, Manager.getTerminal(), paymentObj, new Contact());
                                            } else if (payment.isForce()) {
                                                result = terminalClient.force(store, Manager.getTerminal(), paymentObj, new Contact());
                                            } else {
                                                result = terminalClient.sale(store, Manager.getTerminal(), paymentObj, new Contact());
                                            }
                                        } finally {
                                            terminalClient.endSession(store, Manager.getTerminal());
                                        }
                                        // Success needs both a true return from the client and an
                                        // approved payment. In every other case the client's
                                        // response message becomes the error, processed stays
                                        // false and the payment is released.
                                        if (result && paymentObj.isApproved()) {
                                            // Partial approval is detected on subtotal plus
                                            // surcharge only. For example, a request of 5000 with
                                            // surcharge 150, approved as 3000 with surcharge 90,
                                            // gives 3090 < 5150. The message then shows 3000 plus
                                            // change, the approved surcharge when above zero, and
                                            // the tip. The gratuity line appears only when the
                                            // MODULE_GRATUITY parameter parses as true.
                                            if ((paymentObj.getSubTotal() + paymentObj.getSurcharge()) < (subTotal + surcharge)) {
                                                if (Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"))) {
                                                    status.setMessage(resourceBundle.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(paymentObj.getSubTotal() + paymentObj.getChange()) + "\n\n" +
                                                        (paymentObj.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(paymentObj.getSurcharge()) + "\n" : "") +
                                                        resourceBundle.getString("GRATUITY") + ": " + Formatter.formatAmount(paymentObj.getGratuity()) + "\n" + resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(paymentObj.getTip()));
                                                } else {
                                                    status.setMessage(resourceBundle.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(paymentObj.getSubTotal() + paymentObj.getChange()) + "\n\n" +
                                                        (paymentObj.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(paymentObj.getSurcharge()) + "\n" : "") +
                                                        resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(paymentObj.getTip()));
                                                }
                                            } else {
                                                // When all four amounts match the request, a message
                                                // is set only if isShowPayment asks for one;
                                                // otherwise the Status keeps whatever verifyPayment
                                                // put there. Any other change, such as a tip that
                                                // the device altered, always produces the approval
                                                // message.
                                                if ((paymentObj.getSubTotal() == subTotal) && (paymentObj.getSurcharge() == surcharge) && (paymentObj.getGratuity() == gratuity) && (paymentObj.getTip() == tip)) {
                                                    if (payment.isShowPayment()) {
                                                        status.setMessage(resourceBundle.getString("APPROVAL") + ": " + Formatter.formatAmount(paymentObj.getSubTotal() + paymentObj.getChange()) + "\n\n" +
                                                            (paymentObj.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(paymentObj.getSurcharge()) + "\n\n" : "") +
                                                            resourceBundle.getString("GRATUITY") + ": " + Formatter.formatAmount(paymentObj.getGratuity()) + "\n" + resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(paymentObj.getTip()));
                                                    }
                                                } else {
                                                    status.setMessage(resourceBundle.getString("APPROVAL") + ": " + Formatter.formatAmount(paymentObj.getSubTotal() + paymentObj.getChange()) + "\n\n" +
                                                        (paymentObj.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(paymentObj.getSurcharge()) + "\n\n" : "") +
                                                        resourceBundle.getString("GRATUITY") + ": " + Formatter.formatAmount(paymentObj.getGratuity()) + "\n" + resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(paymentObj.getTip()));
                                                }
                                            }
                                            // processed marks the payment for posting to the order
                                            // in the block further down. Every error path in this
                                            // branch leaves it false.
                                            processed = true;
                                        } else {
                                            status.setError(true);
                                            status.setMessage(paymentObj.getResponseMsg());
                                        }
                                    } else {
                                        status.setError(true);
                                        status.setMessage("Unable to start payment terminal session.");
                                    }
                                } catch (Exception ex) {
                                    Log.e(ex);
                                    status.setError(true);
                                    status.setMessage(ex.getMessage());
                                    status.setException(ex);
                                }
                                paymentObj.removeValue("TAX");
                            } else {
                                status.setError(true);
                                status.setMessage("No TerminalClient available.");
                            }
                        } else {
                            try {
                                String url = PaymentClient.getPaymentTypeUrl(store, auth ? 2 : payment.getType());
                                if (url != null && url.length() > 0) {
                                    PaymentClient client;
                                    // Payment type 7 is a bill (customer account) payment
                                    if (paymentObj.getType() != Payment.PAYMENT_BILL) {
                                        client = new PaymentClient();
                                    } else {
                                        client = new CustomerClient();
                                    }
                                    // The map carries the extra host parameters. TERMINAL_ID is
                                    // put for every type on this path, and each type-specific
                                    // branch below adds its own keys.
                                    Map<String, String> map = new HashMap<>();
                                    map.put("TERMINAL_ID", Long.toString(paymentObj.getTerminal().getId()));
                                    try {
                                        boolean proceed = true;
                                        // A manually keyed credit or auth payment needs a ZIP code
                                        // when AVS_ZIP_ONLY_SUPPORT is true. Without one, status
                                        // is replaced by a promptForAvsZipOnly Status and proceed
                                        // is cleared, so no host call is made and the payment is
                                        // released.
                                        if (payment.isManualEntry()) {
                                            if ((payment.getType() == Payment.PAYMENT_CREDIT || auth) && Boolean.parseBoolean(store.getParam("AVS_ZIP_ONLY_SUPPORT"))) {
                                                if (payment.getAvsZipOnly() == null) {
                                                    status = Application.generatePromptFor("promptForAvsZipOnly", true);
                                                    proceed = false;
                                                } else {
                                                    paymentObj.setZipCode(payment.getAvsZipOnly());
                                                }
                                            }
                                        }
                                        // On a kiosk, an order that the order manager does not
                                        // hold is first cloned into oldOrder, then checked in and
                                        // out through OrderRest. The resulting current order is
                                        // used, and paymentObj is repointed at it. A new order is
                                        // processed before ORDER_ID is read from the manager's
                                        // copy of it.
                                        if (paymentObj.getType() == Payment.PAYMENT_BILL) {
                                            try {
                                                if (kiosk && !Manager.getOrderManager().contains(order.getRemoteId())) {
                                                    oldOrder = Manager.getOrderManager().cloneOrder(order);
                                                    OrderRest.checkIn(requestMsg, store, terminal, order.getRemoteId(), kiosk, true);
                                                    OrderRest.checkOut(requestMsg, store, terminal, order.getRemoteId());
                                                    order = Manager.getOrderManager().getOrder();
                                                    paymentObj.setOrder(order);
                                                }
                                                if (order.isNew()) {
                                                    Manager.getOrderManager().process(true);
                                                }
                                                map.put("STORE_ID", Long.toString(store.getId()));
                                                // Bill payments need a customer on the request,
                                                // because longValue is called on it. Any exception
                                                // while these keys are built, including one from a
                                                // missing customer, is logged and reported as
                                                // SERVER_COMM_ERROR, and proceed is cleared.
                                                map.put("CUSTOMER_ID", Long.toString(payment.getCustomer().longValue()));
                                                map.put("ORDER_ID", Long.toString(Manager.getOrderManager().getOrder(order.getRemoteId()).getId()));
                                                map.put("PAYMENT_NAME", paymentObj.getName());
                                                map.put("PAYROLL_TIP", Boolean.valueOf(paymentObj.isPayrollTip()).toString());
                                                map.put("GRATUITY", Long.toString(paymentObj.getGratuity()));
                                                map.put("SURCHARGE", Long.toString(paymentObj.getSurcharge()));
                                                // PAYMENT_ID and VOID_BY are sent as -1 for a new
                                                // payment. The adjust and cancel paths send the
                                                // stored payment id for bill payments instead.
                                                map.put("MANAGER_ID", Long.toString(forcedByUser == null ? -1 : forcedByUser.getId()));
                                                map.put("PAYMENT_ID", Long.toString(-1));
                                                map.put("PAYMENT_REMOTE_ID", paymentObj.getRemoteId());
                                                map.put("CREATED_BY", Long.toString(user.getId()));
                                                map.put("VOID_BY", Long.toString(-1));
                                            } catch (Exception ex) {
                                                Log.e(ex);
                                                status.setError(true);
                                                status.setMessage(resourceBundle.getString("SERVER_COMM_ERROR"));
                                                proceed = false;
                                            }
                                        } else if (paymentObj.getType() == Payment.PAYMENT_PLAY_CARD) {
                                            map.put("CREATED_BY", Long.toString(paymentObj.getCreatedBy().getId()));
                                            map.put("CREATED_BY_USER_NAME", paymentObj.getCreatedBy().getName());
                                            map.put("VOID_BY", Long.toString(user.getId()));
                                            map.put("VOID_BY_USER_NAME", user.getName());
                                            map.put("TERMINAL_NAME", paymentObj.getTerminal().getName());
                                        } else if (paymentObj.getType() == Payment.PAYMENT_ROOM_CHARGE && (Manager.getRoomChargePaymentHandler() instanceof PaymentHandler || Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.agora.PaymentHandler || Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.magpie.PaymentHandler || Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.webrezpro.PaymentHandler)) {
                                            map.put("AREA", paymentObj.getOrder().getArea() == null ? "" : paymentObj.getOrder().getArea().getName());
                                            map.put("ORDER_TYPE", CustomerOrder.getLabel(paymentObj.getOrder().getType(), store.getLocale()));
                                            map.put("ORDER_NAME", paymentObj.getOrder().getName());
                                            if (!paymentObj.getOrder().isNew()) {
                                                map.put("ORDER_ID", Long.toString(paymentObj.getOrder().getId()));
                                            }
                                            map.put("ORDER_REMOTE_ID", paymentObj.getOrder().getRemoteId());
                                            map.put("PAYMENT_REMOTE_ID", paymentObj.getRemoteId());
                                            map.put("GRATUITY", Long.toString(paymentObj.getGratuity()));
                                            // GROUPS is added only when ROOM_CHARGE_SEND_GROUPS
                                            // parses as true. Its value is built by PaymentClient
                                            // from the order's details.
                                            if (Boolean.parseBoolean(store.getParam("ROOM_CHARGE_SEND_GROUPS"))) {
                                                map.put("GROUPS", PaymentClient.getOrderDetailsByParentGroup(store, (CustomerOrder)paymentObj.getOrder()));
                                            }
                                            // Without a folio from the request, folioInfo is asked
                                            // for the choices. More than one choice, or any number
                                            // when ROOM_NUMBER_CONFIRM_FOLIO is true, returns a
                                            // promptForFolio Status that carries them. Exactly one
                                            // uses its key as the reference number. A null map, or
                                            // an empty one with the confirm parameter off, stops
                                            // with status as folioInfo left it.
                                            String folio = payment.getFolio();
                                            if (folio == null) {
                                                Map folios = client.folioInfo(url, map, store, paymentObj, status);
                                                if (folios != null && (folios.size() > 1 || Boolean.parseBoolean(store.getParam("ROOM_NUMBER_CONFIRM_FOLIO")))) {
                                                    status = Application.generatePromptFor("promptForFolio", folios);
                                                    proceed = false;
                                                } else if (folios != null && folios.size() == 1) {
                                                    paymentObj.setReferenceNumber((String)folios.keySet().iterator().next());
                                                } else {
                                                    proceed = false;
                                                }
                                            } else {
                                                paymentObj.setReferenceNumber(payment.getFolio());
                                            }
                                        } else {
                                            // Other forced payments need an approval code. Without
                                            // one, a promptForApproval Status ends the request and
                                            // the payment is released.
                                            if (payment.isForce()) {
                                                if (payment.getApproval() == null) {
                                                    proceed = false;
                                                    status = Application.generatePromptFor("promptForApproval", true);
                                                } else {
                                                    paymentObj.setApproval(payment.getApproval());
                                                }
                                            }
                                        }
                                        // The host call replaces status with the Status returned
                                        // by the client. Refunds are chosen from the order type,
                                        // authorizations from the payment type, and everything
                                        // else is a sale.
                                        if (proceed) {
                                            if (!refund) {
                                                if (auth) {
                                                    status = client.authorize(url, map, store, paymentObj);
                                                } else {
                                                    status = client.sale(url, map, store, paymentObj);
                                                }
                                            } else {
                                                status = client.refund(url, map, store, paymentObj);
                                            }
                                            // Card data from the request supplies the masked
                                            // number. Otherwise credit, auth-only and gift numbers
                                            // are masked in place. clearCardHolderData then runs
                                            // for every outcome of a host call that returned,
                                            // approved or not.
                                            PaymentCardData paymentCardData = payment.getPaymentCardData();
                                            if (paymentCardData != null) {
                                                paymentObj.setNumber(payment.getPaymentCardData().getMaskedNumber());
                                            } else if (paymentObj.getType() == Payment.PAYMENT_CREDIT || paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || paymentObj.getType() == Payment.PAYMENT_GIFT) {
                                                paymentObj.setNumber(Payment.maskNumber(paymentObj.getNumber()));
                                            }
                                            paymentObj.clearCardHolderData();
                                            // A host call that succeeds but is not approved
                                            // becomes an error carrying the response message, and
                                            // the payment is not posted. An approval shows the
                                            // response message, plus the remaining balance when
                                            // the host returned one, unless DO_NOT_SHOW_APPROVAL
                                            // is true.
                                            if (status.isSuccess()) {
                                                if (!paymentObj.isApproved()) {
                                                    proceed = false;
                                                }
                                                if (!paymentObj.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                                                    status.setError(!paymentObj.isApproved());
                                                    status.setMessage(paymentObj.getResponseMsg() + (paymentObj.getBalance() != null ? "\n\n" + resourceBundle.getString("BALANCE") + ": " + Formatter.formatAmount(paymentObj.getBalance().longValue()) : ""));
                                                }
                                                processed = proceed;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // An exception during the host call is reported as
                                        // PAYMENT_ERROR. For credit or auth payments with
                                        // PROCESS_CC_PAYMENT_FAILED_EMAIL true, the URL and its
                                        // resolved IP and port are also logged and emailed to the
                                        // exception address. When the name lookup fails, the email
                                        // shows N/A for the IP.
                                        Log.e(ex);
                                        status.setError(true);
                                        status.setMessage(resourceBundle.getString("PAYMENT_ERROR"));
                                        status.setException(ex);
                                        if (Boolean.parseBoolean(store.getParam("PROCESS_CC_PAYMENT_FAILED_EMAIL")) && (paymentObj.getType() == Payment.PAYMENT_CREDIT || auth)) {
                                            Log.p("******************************");
                                            Log.p("Process Payment Failure: URL=" + url);
                                            String ip = null;
                                            try {
                                                URL u = new URL(url);
                                                ip = InetAddress.getByName(u.getHost()).getHostAddress();
                                                Log.p("IP=" + ip + ", Port=" + u.getPort());
                                            } catch (Exception e) {
                                                Log.e(e);
                                            }
                                            Log.p("******************************");
                                            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Payment failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "URL=" + url + ", IP=" + (ip == null ? "N/A" : ip), Configuration.getSystemEmail());
                                        }
                                    }
                                } else if (payment.getType() != Payment.PAYMENT_CREDIT && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY && payment.getType() != Payment.PAYMENT_GIFT) {
                                    // With no host URL, any type other than credit, auth-only and
                                    // gift is accepted locally and posted; those three card types
                                    // fail with a URL-required message. Nosher payments copy the
                                    // request's approval, and a forced nosher payment on a
                                    // non-kiosk terminal gets FORCE as its reference number.
                                    if (payment.getType() == Payment.PAYMENT_NOSHER) {
                                        paymentObj.setApproval(payment.getApproval());
                                        if (!Manager.getTerminal().isKiosk() && payment.isForce()) {
                                            paymentObj.setReferenceNumber("FORCE");
                                        }
                                    }
                                    processed = true;
                                } else {
                                    status.setError(true);
                                    status.setMessage("URL required for payment type: " + Payment.getLabel(store, payment.getType()));
                                }
                            } catch (Exception ex) {
                                // Covers the URL lookup and the no-URL branch. The exception's
                                // message is reported without logging it, and the payment is not
                                // processed.
                                status.setError(true);
                                status.setMessage(ex.getMessage());
                                status.setException(ex);
                            }
                        }
                        // Posting runs under the order safe's write lock for this order's remote
                        // id, taken while the order lock is still held. A managed order is
                        // rewritten only when it has a rounding selection or the backup manager
                        // reports changes. An unmanaged future order is sent as the working order,
                        // and the payment is repointed at the result.
                        if (processed) {
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try {
                                if (Manager.getOrderManager().contains(order.getRemoteId())) {
                                    if (order.hasRoundingSelection() || Manager.getOrderBackupManager().isUpdated(order, true, true, true, true, true)) {
                                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                                        Manager.getOrderBackupManager().setOrder(order);
                                    }
                                } else if (order.isFutureOrder()) {
                                    order = Manager.sendWorkingOrder();
                                    paymentObj.setOrder(order);
                                }
                                // postProcessPayment receives the split total and the split index,
                                // each defaulting to 1 when the request has none. The objects it
                                // returns are appended to the response after the Status.
                                forcedList.addAll(Payment.postProcessPayment(requestMsg, store, terminal, user, paymentObj, Manager.getOrderBackupManager(), true, payment.getSplitTotal() == null ? 1 : payment.getSplitTotal().intValue(), payment.getSplit() == null ? 1 : payment.getSplit().intValue(), Order.getView(), status));
                                if (oldOrder != null) {
                                    // Restore the kiosk order after the bill payment was posted on the checked out copy
                                    order = Manager.getOrderManager().setOrder(oldOrder);
                                    // The backup is set to a clone of the restored order with
                                    // every selection released and removed, and that clone is then
                                    // released. The current order is then merged if needed,
                                    // written through OrderRest, read again and closed when
                                    // autoClose allows. The Status carries the manager's copy of
                                    // the order.
                                    oldOrder = Manager.getOrderManager().cloneOrder(order);
                                    for (MainSelection selection : oldOrder.getSelections()) {
                                        selection.release();
                                    }
                                    oldOrder.removeAllSelections();
                                    Manager.getOrderBackupManager().setOrder(oldOrder);
                                    oldOrder.release();
                                    Manager.mergeCurrentOrderIfNeeded(order.getRemoteId());
                                    order = Manager.getOrderManager().getOrder();
                                    OrderRest.writeOrder(requestMsg, store, terminal, order.getRemoteId(), status);
                                    order = Manager.getOrderManager().getOrder();
                                    if (order.autoClose(store)) {
                                        CustomerOrder.processCloseOrder(requestMsg, store, terminal, user, Manager.getOrderBackupManager(), Order.getView(), status);
                                    }
                                    status.setStatus(new com.selnoto.touchscreen.ui.Order(store, (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId()), Manager.getOrderBackupManager()));
                                }
                            } finally {
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                        } else {
                            // An unposted payment is released here. This covers declines, prompts,
                            // missing URLs and every exception path above.
                            paymentObj.release();
                        }
                        List<Mappable> list = new ArrayList<>();
                        // More split parts remain when split is above 1. The request payment then
                        // comes back with split reduced by one and its folio cleared, so a room
                        // charge for the next part looks its folio up again. For example, split 3
                        // of total 3 returns split 2, while split 1 returns no payment.
                        if (status.isSuccess() && payment.getSplit() != null && payment.getSplitTotal() != null && payment.getSplit() > 1) {
                            payment.setSplit(payment.getSplit() - 1);
                            payment.setFolio(null);
                            list.add(payment);
                        }
                        list.add(status);
                        list.addAll(forcedList);
                        responseMsg = Application.generateResponseMessage(requestMsg, list);
                    } finally {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                }
            } else {
                responseMsg = Application.generateResponseMessage(requestMsg, status);
            }
        } else {
            responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
        }
        return responseMsg;
    }

    /**
     * Changes the amounts of an existing payment on the current order, found by the request's
     * remote id, and finalizes credit authorizations. The change goes to the host URL when the
     * payment has no payment terminal, and to the terminal client otherwise. Types that have no
     * URL and need none are changed locally. On success it moves tip and gratuity through petty
     * cash when configured, fires activity events and writes the payment. It returns the Status
     * with the updated order, plus a receipt when an authorization was finalized.
     */
    private static UIResponseEventMessage adjust(UIRequestEventMessage requestMsg, Store store, Terminal terminal) throws Exception {
        User user = Manager.getUser();
        UIResponseEventMessage responseMsg;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        if (requestMsg.getMappable() instanceof PaymentInfo) {
            PaymentInfo payment = (PaymentInfo)requestMsg.getMappable();
            Status status = new Status();
            PaymentPrint paymentPrint = null;
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // A remote id with no payment on the order leads to an exception when paymentObj
                // is first used. The outer catch reports that exception with the VOID_ERROR text.
                Payment paymentObj = (Payment)order.getPayment(payment.getRemoteId());
                long subTotal = payment.getSubTotal();
                long surcharge;
                // A payment that had no surcharge keeps none. Otherwise the surcharge is
                // recomputed from the new subtotal, but only auth-only payments send that
                // recomputed value to the host or terminal; other types keep their stored
                // surcharge there.
                if (paymentObj.getSurcharge() == 0) {
                    surcharge = 0;
                } else {
                    surcharge = Payment.calculateSurcharge(store, subTotal);
                }
                long gratuity = payment.getGratuity();
                long tip = payment.getTip();
                boolean voided = paymentObj.isVoid();
                // Payment type 10 is a credit authorization that gets finalized by the adjust
                if (!voided && ((subTotal != 0 && (paymentObj.getSubTotal() != subTotal || paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY)) || (paymentObj.getGratuity() != gratuity) || (paymentObj.getTip() != tip))) {
                    // tipAdjust is true when the gratuity or the tip differs, and it only decides
                    // whether the error text is TIP_ADJUST_ERROR or ADJUST_ERROR. Nothing is sent
                    // when the payment is void or nothing changed; a subtotal of 0 in the request
                    // means the subtotal is not being changed. In those cases the response is a
                    // plain success Status with no order.
                    boolean tipAdjust = paymentObj.getGratuity() != gratuity || paymentObj.getTip() != tip;
                    try {
                        String s = "";
                        boolean adjusted;
                        // The original amounts are kept for the petty-cash difference and for the
                        // incremental-auth check that run after the adjust, since the adjust may
                        // overwrite the payment's amounts.
                        long originalSubTotal = paymentObj.getSubTotal();
                        long originalSurcharge = paymentObj.getSurcharge();
                        long originalGratuity = paymentObj.getGratuity();
						long originalTip = paymentObj.getTip();
                        PaymentTerminal paymentTerminal = paymentObj.getPaymentTerminal();
						if (paymentTerminal == null) {
                            // Auth-only payments use the credit URL for the adjust, which is also
                            // how they are finalized.
                            String url = PaymentClient.getPaymentTypeUrl(store, paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? Payment.PAYMENT_CREDIT : paymentObj.getType());
                            if (url != null && url.length() > 0) {
                                PaymentClient client;
                                if (paymentObj.getType() != Payment.PAYMENT_BILL) {
                                    client = new PaymentClient();
                                } else {
                                    client = new CustomerClient();
                                }
                                // Hashtable rejects null keys and values. A null name or remote id
                                // on a bill payment therefore throws here, and the outer catch of
                                // the adjust reports it with the adjust error text.
                                Hashtable<String, String> map = new Hashtable<>();
                                map.put("TERMINAL_ID", Long.toString(paymentObj.getTerminal().getId()));
                                // Bill payments send the stored PAYMENT_ID and creator, with
                                // CUSTOMER_ID, MANAGER_ID and VOID_BY as -1. For other types only
                                // TERMINAL_ID is sent.
                                if (paymentObj.getType() == Payment.PAYMENT_BILL) {
                                    map.put("STORE_ID", Long.toString(store.getId()));
                                    map.put("CUSTOMER_ID", Long.toString(-1));
                                    map.put("ORDER_ID", Long.toString(order.getId()));
                                    map.put("PAYMENT_NAME", paymentObj.getName());
                                    map.put("PAYROLL_TIP", Boolean.valueOf(paymentObj.isPayrollTip()).toString());
                                    map.put("GRATUITY", Long.toString(paymentObj.getGratuity()));
                                    map.put("SURCHARGE", Long.toString(paymentObj.getSurcharge()));
                                    map.put("MANAGER_ID", Long.toString(-1));
                                    map.put("PAYMENT_ID", Long.toString(paymentObj.getId()));
                                    map.put("PAYMENT_REMOTE_ID", paymentObj.getRemoteId());
                                    map.put("CREATED_BY", Long.toString(paymentObj.getCreatedBy().getId()));
                                    map.put("VOID_BY", Long.toString(-1));
                                }
                                // client.adjust returns the Status used from here on, and success
                                // also needs the payment to be approved. A failed finalize of an
                                // auth-only payment reports FINALIZE_ERROR; other failures report
                                // the adjust texts. Each message is followed by the host response
                                // message when there is one.
                                status = client.adjust(url, map, store, paymentObj, subTotal, paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? surcharge : paymentObj.getSurcharge(), paymentObj.getChange(), gratuity, tip);
                                if (!status.isError() && paymentObj.isApproved()) {
                                    adjusted = true;
                                } else {
                                    if (paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                                        status.setError(true);
                                        s = resourceBundle.getString("FINALIZE_ERROR");
                                        if (paymentObj.getResponseMsg() != null && paymentObj.getResponseMsg().length() > 0) {
                                            s += "\n" + paymentObj.getResponseMsg();
                                        }
                                    } else {
                                        status.setError(true);
                                        s = resourceBundle.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR");
                                        if (paymentObj.getResponseMsg() != null && paymentObj.getResponseMsg().length() > 0) {
                                            s += "\n" + paymentObj.getResponseMsg();
                                        }
                                    }
                                    status.setMessage(s);
                                    adjusted = false;
                                }
                            } else if (Configuration.isRealCredit(store, paymentObj.getType())) {
                                // Without a URL, real credit, gift and bill payments cannot be
                                // adjusted. Any other type takes the new amounts directly,
                                // including the recomputed surcharge.
                                status.setError(true);
                                status.setMessage(resourceBundle.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + " " + resourceBundle.getString("CREDIT_URL_MISSING"));
                                adjusted = false;
                            } else if (paymentObj.getType() == Payment.PAYMENT_GIFT) {
                                status.setError(true);
                                status.setMessage(resourceBundle.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + " " + resourceBundle.getString("GIFT_URL_MISSING"));
                                adjusted = false;
                            } else if (paymentObj.getType() == Payment.PAYMENT_BILL) {
                                status.setError(true);
                                status.setMessage(resourceBundle.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + " " + resourceBundle.getString("BILL_URL_MISSING"));
                                adjusted = false;
                            } else {
                                paymentObj.setSubTotal(subTotal);
                                paymentObj.setSurcharge(surcharge);
                                paymentObj.setGratuity(gratuity);
                                paymentObj.setTip(tip);
                                adjusted = true;
                            }
                        } else {
                            // A payment made on a payment terminal is adjusted through that
                            // terminal's client. A standalone terminal is driven directly in a
                            // session; otherwise a POST goes to the Terminal that
                            // store.getTerminal returns for it. Every route leaves its outcome in
                            // the payment's response code, where "0" means success.
                            Contact contact = new Contact();
                            TerminalClient terminalClient = Manager.getTerminalClient(store, paymentObj.getPaymentTerminal());
                            if (terminalClient != null) {
                                // INCREMENTAL_AUTH is placed on the payment as a value for the
                                // terminal call. It is removed later only when an auth-only
                                // payment is adjusted with the incremental flag set.
                                if (payment.isIncrementalAuth()) {
                                    paymentObj.setValue("INCREMENTAL_AUTH", "true");
                                }
                                if (paymentObj.getPaymentTerminal().isStandalone()) {
                                    try {
                                        if (terminalClient.startSession(store, paymentObj.getTerminal())) {
                                            try {
                                                // A false return with a "0" code is turned into "1",
                                                // so the check below treats it as a failure. A
                                                // non-zero code that the client already set is kept
                                                // together with its message.
                                                if (!terminalClient.adjust(store, paymentObj.getTerminal(), paymentObj, contact, subTotal, paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? surcharge : paymentObj.getSurcharge(), paymentObj.getChange(), gratuity, tip)) {
                                                    if (paymentObj.getResponseCode() != null && paymentObj.getResponseCode().equals("0")) {
                                                        paymentObj.setResponseCode("1");
                                                    }
                                                }
                                            } finally {
                                                terminalClient.endSession(store, paymentObj.getTerminal());
                                            }
                                        } else {
                                            paymentObj.setResponseCode("1");
                                            paymentObj.setResponseMsg("Unable to adjust.");
                                        }
                                    } catch (Exception ex) {
                                        Log.e(ex);
                                        paymentObj.setResponseCode("1");
                                        paymentObj.setResponseMsg(ex.getMessage());
                                    }
                                } else {
                                    // When the payment terminal is not standalone, the adjust goes
                                    // to the Terminal pwr found for it. A null pwr fails with a
                                    // not-found message that names the payment's terminal.
                                    Terminal pwr = store.getTerminal((com.selnoto.touchscreen.PaymentTerminal)paymentObj.getPaymentTerminal());
                                    if (pwr != null) {
                                        // A new Payment carrying the identifying fields and the
                                        // new amounts is sent instead of paymentObj. On a "0"
                                        // reply, the returned reference number, approval and
                                        // amounts are copied back into paymentObj.
                                        Payment m = new Payment(null);
                                        m.setType(paymentObj.getType());
                                        m.setReferenceNumber(paymentObj.getReferenceNumber());
                                        m.setRemoteId(paymentObj.getRemoteId());
                                        m.setSubTotal(subTotal);
                                        m.setSurcharge(paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? surcharge : paymentObj.getSurcharge());
                                        m.setGratuity(gratuity);
                                        m.setTip(tip);
                                        m.setChange(paymentObj.getChange());
                                        m.setJsonData(paymentObj.getJsonData());
                                        String pwrUrl = StoreClient.getUrl(pwr.getNetworkName());
                                        RequestEventMessage requestMsg2 = new RequestEventMessage("POST", pwrUrl + "/paymentTerminal/" + paymentObj.getPaymentTerminal().getId() + "/adjust", m);
                                        requestMsg2.setSourceId(terminal.getId());
                                        requestMsg2.setHostAddress(terminal.getNetworkName());
                                        requestMsg2.setDate(new Date());
                                        // PAYMENT_TRANSACTION_TIMEOUT, with a default of 30000,
                                        // applies only when the message carries no timeout of its
                                        // own. The call is made while the order lock is still
                                        // held.
                                        if (requestMsg2.getTimeout() == 0) {
                                            requestMsg2.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                                        }
                                        ResponseEventMessage responseMsg2 = pwr.sendMessageAndWait(requestMsg2);
                                        if (responseMsg2 != null && responseMsg2.getMappable() instanceof Payment) {
                                            m = (Payment)responseMsg2.getMappable();
                                            if (m.getResponseCode() != null && m.getResponseCode().equals("0")) {
                                                paymentObj.setResponseCode(m.getResponseCode());
                                                paymentObj.setReferenceNumber(m.getReferenceNumber());
                                                paymentObj.setApproval(m.getApproval());
                                                paymentObj.setSubTotal(m.getSubTotal());
                                                paymentObj.setSurcharge(m.getSurcharge());
                                                paymentObj.setChange(m.getChange());
                                                paymentObj.setGratuity(m.getGratuity());
                                                paymentObj.setTip(m.getTip());
                                            } else {
                                                paymentObj.setResponseCode(m.getReferenceNumber());
                                                paymentObj.setResponseMsg(m.getResponseMsg());
                                            }
                                        } else {
                                            paymentObj.setResponseCode("1");
                                            paymentObj.setResponseMsg("Unable to adjust.");
										}
									} else {
                                        paymentObj.setResponseCode("1");
                                        paymentObj.setResponseMsg("Payment Terminal on " + paymentObj.getTerminal().getName() + " not found.");
                                    }
                                }
                            } else {
                                paymentObj.setResponseCode("1");
                                paymentObj.setResponseMsg("Payment Terminal on " + paymentObj.getTerminal().getName() + " not found.");
                            }
                            if (paymentObj.getResponseCode().equals("0")) {
                                // Partial approval here means that any approved amount fell below
                                // the requested one, checked on all four amounts. For example, a
                                // requested tip of 500 approved as 400 is partial even when the
                                // subtotal matches. The items are joined with spaces, and the
                                // gratuity item appears only with MODULE_GRATUITY.
                                if (!((paymentObj.getSubTotal() >= subTotal) && (paymentObj.getSurcharge() >= surcharge) && (paymentObj.getGratuity() >= gratuity) && (paymentObj.getTip() >= tip))) {
                                    if (Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"))) {
                                        status.setMessage(resourceBundle.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(paymentObj.getSubTotal()) + "\n\n" + (paymentObj.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(paymentObj.getSurcharge()) + " " : "") + resourceBundle.getString("GRATUITY") + ": " + Formatter.formatAmount(paymentObj.getGratuity()) + " " + resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(paymentObj.getTip()));
                                    } else {
                                        status.setMessage(resourceBundle.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(paymentObj.getSubTotal()) + "\n\n" + (paymentObj.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(paymentObj.getSurcharge()) + " " : "") + resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(paymentObj.getTip()));
                                    }
                                }
                                adjusted = true;
                            } else {
                                status.setError(true);
                                status.setMessage(paymentObj.getResponseMsg());
                                adjusted = false;
                            }
                        }
                        // With MODULE_CASH_IN_OUT and TIP_AND_GRATUITY_THROUGH_PETTY_CASH, the
                        // change in tip plus gratuity goes through petty cash. Example: a tip
                        // raised from 100 to 300 with gratuity 0 gives 200, negated to -200 for a
                        // normal order and kept at 200 for a refund order. Without a drawer on the
                        // payment, the store picks one and returns it, and the drawer opens only
                        // when the open-drawer parameter is true.
                        if (adjusted) {
                            if (Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {
                                long amount = (paymentObj.getTip() + paymentObj.getGratuity()) - (originalTip + originalGratuity);
                                if (amount != 0) {
                                    if (paymentObj.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                                        amount = -amount;
                                    }
                                    CashDrawer cashDrawer = (CashDrawer)paymentObj.getCashDrawer();
                                    if (cashDrawer == null) {
                                        cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                                    } else {
                                        store.handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, amount);
                                    }
                                    if (cashDrawer != null) {
                                        if (Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                                            cashDrawer.openDrawer(terminal);
                                        }
                                    }
                                }
                            }
                            // Card entry mode is set to 1 only when the credit handler supports
                            // incremental auth and subtotal plus surcharge grew beyond the
                            // originals saved before the adjust.
                            if (paymentObj.getType() == Payment.PAYMENT_CREDIT || paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                                if (Manager.getCreditPaymentHandler() != null && Manager.getCreditPaymentHandler().supportsIncrementalAuth() && ((paymentObj.getSubTotal() + paymentObj.getSurcharge()) > (originalSubTotal + originalSurcharge))) {
                                    paymentObj.setCardEntryMode(1);
                                }
                            }
                            if (paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                                // An incremental auth stays an authorization and only drops its
                                // marker value. Otherwise the payment is finalized, fires
                                // ADD_PAYMENT, and gets a receipt unless its payment terminal
                                // prints one itself.
                                if (payment.isIncrementalAuth()) {
                                    paymentObj.removeValue("INCREMENTAL_AUTH");
                                } else {
                                    // Finalized authorization becomes a credit sale
                                    paymentObj.setType(Payment.PAYMENT_CREDIT);
                                    Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_PAYMENT, paymentObj));
                                    if (paymentObj.getPaymentTerminal() == null || !paymentObj.getPaymentTerminal().supportsPrint()) {
                                        paymentPrint = new PaymentPrint(store, terminal, paymentObj, false);
                                    }
                                }
                            }
                            // The tip and gratuity events fire whenever the new amount is
                            // non-zero, even when only the subtotal changed in this adjust.
                            if (paymentObj.getTip() != 0) {
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.TIP_PAYMENT, paymentObj));
                            }
                            if (paymentObj.getGratuity() != 0) {
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.GRATUITY_PAYMENT, paymentObj));
                            }
                            // The written order replaces the managed order and becomes the backup,
                            // and the response carries the updated order. A payment that could not
                            // be written leaves the order as it was and is reported.
                            CustomerOrder writtenOrder = Payment.writePayment(paymentObj, true);
                            if (writtenOrder == null) {
                                status.setError(true);
                                status.setMessage(resourceBundle.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR"));
                            } else {
                                order = Manager.getOrderManager().setOrder(writtenOrder);
                                Manager.getOrderBackupManager().setOrder(order);
                                status.setStatus(new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
                            }
                        }
                    } catch (Exception ex) {
                        // An exception inside the adjust is logged and reported with the adjust
                        // error text chosen by tipAdjust, and the order is not rewritten.
                        status.setError(true);
                        status.setMessage(resourceBundle.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR"));
                        Log.e(ex);
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
                status.setError(true);
                status.setMessage(resourceBundle.getString("VOID_ERROR"));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
            // A receipt exists only after an auth-only payment was finalized through the host or
            // the local path. When it exists, it is sent after the Status.
            if (paymentPrint != null) {
                List<Mappable> list = new ArrayList<>();
                list.add(status);
                list.add(paymentPrint);
                responseMsg = Application.generateResponseMessage(requestMsg, list);
            } else {
                responseMsg = Application.generateResponseMessage(requestMsg, status);
            }
        } else {
            responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
        }
        return responseMsg;
    }

    protected static UIResponseEventMessage cancel(UIRequestEventMessage requestMsg, Store store, Terminal terminal) throws Exception {
        // The POST cancel route always passes true for voidPermission.
        return cancel(requestMsg, store, terminal, true);
    }

    /**
     * Voids one payment of the current order. It checks the void permissions for the payment's
     * type, voids through the static cancel, then writes the payment. It also moves tip and
     * gratuity back through petty cash when configured, updates the customer display, fires
     * VOID_PAYMENT and sends the voided alert. The answer holds the Status, which carries the
     * order, and an optional void receipt.
     */
    protected static UIResponseEventMessage cancel(UIRequestEventMessage requestMsg, Store store, Terminal terminal, boolean voidPermission) throws Exception {
        User user = Manager.getUser();
        User forcedByUser = requestMsg.getForcedByUser(store);
        UIResponseEventMessage responseMsg;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        if (requestMsg.getMappable() instanceof PaymentInfo) {
            PaymentInfo payment = (PaymentInfo)requestMsg.getMappable();
            Status status = new Status();
            PaymentPrint paymentPrint = null;
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Payment paymentObj = (Payment)order.getPayment(payment.getRemoteId());
                int type = paymentObj.getType();
                // The general VOID permission is always in the list, and a type-specific one is
                // added for the known types; an unknown type is checked against VOID alone. When
                // isGranted returns false, nothing is voided and the Status it was given is
                // returned.
                ArrayList<String> list = new ArrayList<>();
                list.add("VOID");
                if (type == Payment.PAYMENT_BILL) {
                    list.add("VOID_BILL");
                } else if (type == Payment.PAYMENT_CASH) {
                    list.add("VOID_CASH");
                } else if (type == Payment.PAYMENT_CHECK) {
                    list.add("VOID_CHECK");
                } else if (type == Payment.PAYMENT_COUPON) {
                    list.add("VOID_COUPON");
                } else if (type == Payment.PAYMENT_CREDIT) {
                    list.add("VOID_CREDIT");
                } else if (type == Payment.PAYMENT_EXT_CREDIT) {
                    list.add("VOID_EXT_CREDIT");
                } else if (type == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    list.add("VOID_CREDIT_AUTH_ONLY");
                } else if (type == Payment.PAYMENT_DEBIT) {
                    list.add("VOID_DEBIT");
                } else if (type == Payment.PAYMENT_EXT_DEBIT) {
                    list.add("VOID_EXT_DEBIT");
                } else if (type == Payment.PAYMENT_GIFT) {
                    list.add("VOID_GIFT");
                } else if (type == Payment.PAYMENT_EXT_GIFT) {
                    list.add("VOID_EXT_GIFT");
                } else if (type == Payment.PAYMENT_ROOM_CHARGE) {
                    list.add("VOID_ROOM_CHARGE");
                } else if (type == Payment.PAYMENT_ONLINE_CREDIT) {
                    list.add("VOID_ONLINE_CREDIT");
                } else if (type == Payment.PAYMENT_PLAY_CARD) {
                    list.add("VOID_PLAY_CARD");
                } else if (type == Payment.PAYMENT_NOSHER) {
                    list.add("VOID_NOSHER");
                } else if (type == Payment.PAYMENT_OTHER) {
                    list.add("VOID_OTHER");
                }
                if (requestMsg.isGranted(store, list, status)) {
                    // The static cancel talks to the terminal or the host and, on success, sets
                    // voidBy. The order id is passed because bill voids send it as ORDER_ID.
                    if (cancel(store, terminal, paymentObj, status, forcedByUser, order.getId())) {
                        Manager.getOrderManager().getOrderSafe().lockWriteLock(order.getRemoteId());
                        try {
                            // voidBy is set again to the forcing user, or to the current user when
                            // there is none, which is the same choice the static cancel made.
                            paymentObj.setVoidBy(forcedByUser == null ? user : forcedByUser);
                            CustomerOrder writtenOrder = Payment.writePayment(paymentObj, true);
                            // A payment that could not be written leaves the order as it was and
                            // is reported.
                            if (writtenOrder == null) {
                                status.setError(true);
                                status.setMessage(resourceBundle.getString("VOID_ERROR"));
                                // Returning here still runs both finally blocks, so the order safe
                                // lock and the order lock are released. No petty-cash step,
                                // display update, event or print happens for this void.
                                return Application.generateResponseMessage(requestMsg, status);
                            }
                            order = Manager.getOrderManager().setOrder(writtenOrder);
                            // paymentObj is read again from the order returned by setOrder, so the
                            // steps below work on the payment object held in the written order.
                            paymentObj = (Payment)order.getPayment(paymentObj.getRemoteId());
                            Manager.getOrderBackupManager().setOrder(order);
                        } finally {
                            Manager.getOrderManager().getOrderSafe().unlockWriteLock(order.getRemoteId());
                        }
                        // Voiding puts tip plus gratuity back through petty cash with the opposite
                        // sign to an adjust increase. Example: tip 300 with gratuity 0 gives 300
                        // for a normal order and -300 for a refund order. Without a drawer on the
                        // payment, the store picks one, and it opens only when the open-drawer
                        // parameter is true.
                        if (paymentObj.getTip() + paymentObj.getGratuity() > 0 && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {
                            long amount = paymentObj.getTip() + paymentObj.getGratuity();
                            if (paymentObj.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                                amount = -amount;
                            }
                            CashDrawer cashDrawer = (CashDrawer)paymentObj.getCashDrawer();
                            if (cashDrawer == null) {
                                cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                            } else {
                                store.handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, amount);
                            }
                            if (cashDrawer != null) {
                                if (Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                                    cashDrawer.openDrawer(terminal);
                                }
                            }
                        }
                        Display.displayPayment(store, paymentObj);
                        // External credit, external debit, external gift, room charge and
                        // auth-only voids get no void receipt from this method.
                        if (!Configuration.isExtCredit(store, paymentObj.getType()) && !Configuration.isExtDebit(paymentObj.getType()) && paymentObj.getType() != Payment.PAYMENT_EXT_GIFT && paymentObj.getType() != Payment.PAYMENT_ROOM_CHARGE && paymentObj.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                            if ((paymentObj.getPaymentTerminal() == null || !paymentObj.getPaymentTerminal().supportsPrint())) {
                                // Print the void unless the payment terminal prints it
                                paymentPrint = new PaymentPrint(store, terminal, paymentObj, true);
                            }
                        }
                        // The activity event and the voided alert follow the display update, and
                        // they fire only after the written payment has replaced the order.
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.VOID_PAYMENT, paymentObj));
                        AlertManager.sendPaymentVoided(store, paymentObj);
                        status.setStatus(new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
                status.setError(true);
                status.setMessage(resourceBundle.getString("VOID_ERROR"));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
            if (paymentPrint != null) {
                List<Mappable> list = new ArrayList<>();
                list.add(status);
                list.add(paymentPrint);
                responseMsg = Application.generateResponseMessage(requestMsg, list);
            } else {
                responseMsg = Application.generateResponseMessage(requestMsg, status);
            }
        } else {
            responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
        }
        return responseMsg;
    }

    /**
     * Voids payment with whatever processed it and returns true on success. On success, voidBy is
     * set to forcedByUser or, when that is null, to the logged-in user. A payment with a payment
     * terminal goes through its TerminalClient, either in a local session or by forwarding; one
     * without goes to the host URL for its type. On failure, status becomes an error with the
     * payment's response message. A type with no URL that is not real credit, gift, bill or a
     * configured online credit is voided locally with result true.
     */
    public static boolean cancel(Store store, Terminal terminal, Payment payment, Status status, User forcedByUser, long orderId) throws Exception {
        User loggedUser = Manager.getUser();
        boolean result = true;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        if (payment.getPaymentTerminal() != null) {
            TerminalClient terminalClient = Manager.getTerminalClient(store, payment.getPaymentTerminal());
            if (terminalClient != null) {
                if (payment.getPaymentTerminal().isStandalone()) {
                    try {
                        if (terminalClient.startSession(store, payment.getTerminal())) {
                            try {
                                // A false return with a "0" code becomes "1", so a refused cancel
                                // is reported as a failure. endSession runs even when the cancel
                                // throws.
                                if (!terminalClient.cancel(store, payment.getTerminal(), payment, new Contact())) {
                                    if (payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                        payment.setResponseCode("1");
                                    }
                                }
                            } finally {
                                terminalClient.endSession(store, payment.getTerminal());
                            }
                        } else {
                            payment.setResponseCode("1");
                            payment.setResponseMsg("Unable to void.");
                        }
                    } catch (Exception ex) {
                        Log.e(ex);
                        payment.setResponseCode("1");
                        payment.setResponseMsg(ex.getMessage());
                    }
                } else {
                    // When the payment terminal is not standalone, the void goes to the Terminal
                    // pwr found for it as a POST to that payment terminal's cancel path. On a "0"
                    // reply, the amounts, approval, reference number and JSON data are copied back
                    // into payment.
                    Terminal pwr = store.getTerminal((com.selnoto.touchscreen.PaymentTerminal)payment.getPaymentTerminal());
                    if (pwr != null) {
                        Payment m = new Payment(null);
                        m.setType(payment.getType());
                        m.setReferenceNumber(payment.getReferenceNumber());
                        m.setRemoteId(payment.getRemoteId());
                        m.setSubTotal(payment.getSubTotal());
                        m.setSurcharge(payment.getSurcharge());
                        m.setGratuity(payment.getGratuity());
                        m.setTip(payment.getTip());
                        m.setChange(payment.getChange());
                        m.setJsonData(payment.getJsonData());
                        String pwrUrl = StoreClient.getUrl(pwr.getNetworkName());
                        RequestEventMessage requestMsg = new RequestEventMessage("POST", pwrUrl + "/paymentTerminal/" + payment.getPaymentTerminal().getId() + "/cancel", m);
                        requestMsg.setSourceId(terminal.getId());
                        requestMsg.setHostAddress(terminal.getNetworkName());
                        requestMsg.setDate(new Date());
                        if (requestMsg.getTimeout() == 0) {
                            requestMsg.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                        }
                        ResponseEventMessage responseMsg = pwr.sendMessageAndWait(requestMsg);
                        if (responseMsg != null && responseMsg.getMappable() instanceof Payment) {
                            m = (Payment)responseMsg.getMappable();
                            if (m.getResponseCode() != null && m.getResponseCode().equals("0")) {
                                payment.setResponseCode(m.getResponseCode());
                                payment.setReferenceNumber(m.getReferenceNumber());
                                payment.setApproval(m.getApproval());
                                payment.setSubTotal(m.getSubTotal());
                                payment.setSurcharge(m.getSurcharge());
                                payment.setChange(m.getChange());
                                payment.setGratuity(m.getGratuity());
                                payment.setTip(m.getTip());
                                payment.setJsonData(m.getJsonData());
                            } else {
                                payment.setResponseCode(m.getReferenceNumber());
                                payment.setResponseMsg(m.getResponseMsg());
                            }
                        } else {
                            payment.setResponseCode("1");
                            payment.setResponseMsg("Unable to void.");
                        }
                    } else {
                        payment.setResponseCode("1");
                        payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                    }
                }
            } else {
                payment.setResponseCode("1");
                payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
            }
            // Only response code "0" counts as voided. Any other code makes this method return
            // false, with the payment's response message as the error.
            if (payment.getResponseCode().equals("0")) {
                result = true;
            } else {
                result = false;
                status.setError(true);
                status.setMessage(payment.getResponseMsg());
            }
        } else {
            // Auth-only payments are voided through the credit URL, as in adjust.
            String url = PaymentClient.getPaymentTypeUrl(store, payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? Payment.PAYMENT_CREDIT : payment.getType());
            if (url != null && url.length() > 0) {
                PaymentClient client;
                if (payment.getType() != Payment.PAYMENT_BILL) {
                    client = new PaymentClient();
                } else {
                    client = new CustomerClient();
                }
                Map<String, String> map = new HashMap<>();
                map.put("TERMINAL_ID", Long.toString(payment.getTerminal().getId()));
                // Bill voids send the stored payment id, the creator and the voiding user, with
                // CUSTOMER_ID and MANAGER_ID as -1.
                if (payment.getType() == Payment.PAYMENT_BILL) {
                    map.put("STORE_ID", Long.toString(store.getId()));
                    map.put("CUSTOMER_ID", Long.toString(-1));
                    map.put("ORDER_ID", Long.toString(orderId));
                    map.put("PAYMENT_NAME", payment.getName());
                    map.put("PAYROLL_TIP", Boolean.valueOf(payment.isPayrollTip()).toString());
                    map.put("GRATUITY", Long.toString(payment.getGratuity()));
                    map.put("SURCHARGE", Long.toString(payment.getSurcharge()));
                    map.put("MANAGER_ID", Long.toString(-1));
                    map.put("PAYMENT_ID", Long.toString(payment.getId()));
                    map.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                    map.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                    map.put("VOID_BY", Long.toString(forcedByUser == null ? loggedUser.getId() : forcedByUser.getId()));
                } else {
                    if (payment.getType() == Payment.PAYMENT_PLAY_CARD) {
                        map.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                        map.put("CREATED_BY_USER_NAME", payment.getCreatedBy().getName());
                        map.put("VOID_BY", Long.toString(forcedByUser == null ? loggedUser.getId() : forcedByUser.getId()));
                        map.put("VOID_BY_USER_NAME", forcedByUser == null ? loggedUser.getName() : forcedByUser.getName());
                        map.put("TERMINAL_NAME", payment.getTerminal().getName());
                    } else if (payment.getType() == Payment.PAYMENT_ROOM_CHARGE && (Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.agora.PaymentHandler || Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.magpie.PaymentHandler)) {
                        map.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                        map.put("PAYMENT_NAME", payment.getName());
                        map.put("GRATUITY", Long.toString(payment.getGratuity()));
                    } else if (payment.getType() == Payment.PAYMENT_ROOM_CHARGE && Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.agora.PaymentHandler) {
                        map.put("PAYMENT_NAME", payment.getName());
                    }
                }
                // The cancel Status counts only through its error flag. Success also needs the
                // payment to be approved, and a failure reports the payment's response message
                // rather than the Status message.
                if (!client.cancel(url, map, store, payment).isError() && payment.isApproved()) {
                    result = true;
                } else {
                    result = false;
                    status.setError(true);
                    status.setMessage(payment.getResponseMsg());
                }
            } else {
                if (Configuration.isRealCredit(store, payment.getType())) {
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("VOID_ERROR") + " " + resourceBundle.getString("CREDIT_URL_MISSING"));
                    result = false;
                } else if (payment.getType() == Payment.PAYMENT_GIFT) {
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("VOID_ERROR") + " " + resourceBundle.getString("GIFT_URL_MISSING"));
                    result = false;
                } else if (payment.getType() == Payment.PAYMENT_BILL) {
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("VOID_ERROR") + " " + resourceBundle.getString("BILL_URL_MISSING"));
                    result = false;
                } else if(payment.getType() == Payment.PAYMENT_ONLINE_CREDIT && (store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR") != null) && (store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR").equals("AUTHORIZE.NET"))) {
                    cancelAuthorizeNetPayment(store, payment, status);
                    result = status.isError() ? false : true;
                } else if(payment.getType() == Payment.PAYMENT_ONLINE_CREDIT && (store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR") != null) && (store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR").equals("STRIPE"))) {
                    cancelStripePayment(store, payment, status);
                    result = status.isError() ? false : true;
                }
            }
        }
        // voidBy is set only on success, so a failed void leaves the payment's void user
        // unchanged.
        if (result) {
            payment.setVoidBy(forcedByUser != null ? forcedByUser : loggedUser);
        }
        return result;
    }

    /**
     * Activates a gift card after the ADD_BALANCE_GIFT_CARD permission check. A positive amount is
     * handled as a sale of a gift card selection through addBalance with activation. Zero or less
     * activates the card without a selection, and the order is left unchanged.
     */
    private static UIResponseEventMessage activate(UIRequestEventMessage requestMsg, Store store, Terminal terminal) throws Exception {
        User user = Manager.getUser();
        Status status = new Status();
        UIResponseEventMessage responseMsg;
        if (requestMsg.isGranted(store, "ADD_BALANCE_GIFT_CARD", status)) {
            if (requestMsg.getMappable() instanceof NewPaymentInfo) {
                NewPaymentInfo payment = (NewPaymentInfo)requestMsg.getMappable();
                if (payment.getSubTotal() > 0) {
                    responseMsg = addBalance(requestMsg, store, terminal, true);
                } else {
                    CustomerOrder order = Manager.getOrderManager().getOrder();
                    if (order != null) {
                        // When there is a current order, avsZipOnly is set to R for a refund order
                        // and to P otherwise. addGiftCardBalance passes it on as the payment's zip
                        // code. Without an order, the field is left as sent.
                        if(order.getType()==CustomerOrder.TYPE_REFUND){
                            payment.setAvsZipOnly("R");
                        }
                        else{
                            payment.setAvsZipOnly("P");
                        }
                    }
                    responseMsg = Application.generateResponseMessage(requestMsg, addGiftCardBalance(store, terminal, user, payment, true));
                }
            } else {
                responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseMsg = Application.generateResponseMessage(requestMsg, status);
        }
        return responseMsg;
    }

    /**
     * Sells a gift card amount as a selection on the current order. When no order is being worked
     * on, a new one is created for it. The card is charged before the selection is added. On
     * success the order is written and returned; on failure the new order or the selection is
     * released and the Status is returned.
     */
    private static UIResponseEventMessage addBalance(UIRequestEventMessage requestMsg, Store store, Terminal terminal, boolean activate) throws Exception {
        UIResponseEventMessage responseMsg;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        Status status = new Status();
        // The activate route reaches this same permission check a second time, after passing it
        // once in activate.
        if (requestMsg.isGranted(store, "ADD_BALANCE_GIFT_CARD", status)) {
            if (requestMsg.getMappable() instanceof NewPaymentInfo) {
                NewPaymentInfo payment = (NewPaymentInfo)requestMsg.getMappable();
                if (payment.getSubTotal() > 0) {
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        CustomerOrder order;
                        // working records whether an order was already open. It decides later both
                        // what to undo on failure and the last argument passed to writeOrder.
                        boolean working = Manager.getOrderManager().hasWorkingOrder();
                        if (working) {
                            order = Manager.getOrderManager().getOrder();
                        } else {
                            order = Manager.newOrder();
                            order.setName(resourceBundle.getString("MAIN_MENU_GIFT"));
                            order.setSeats(0);
                            order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                            // A new order becomes the current order and the backup, and NEW_ORDER
                            // fires, before the card is charged. This is why the failure branch
                            // must release it and clear the current order.
                            order = Manager.getOrderManager().setOrder(order, false);
                            Manager.getOrderBackupManager().setOrder(order);
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.NEW_ORDER, order));
                        }
                        // The selection is priced at the requested amount for both cash and
                        // non-cash pricing. addGiftCardBalance may then replace that price with
                        // the amount the host approved.
                        GiftCardSelection selection = new GiftCardSelection(order);
                        Manager.getOrderManager().initSelection(selection, true);
                        selection.setName(resourceBundle.getString("MAIN_MENU_GIFT"));
                        selection.setPrice(payment.getSubTotal());
                        selection.setPriceCash(payment.getSubTotal());
                        selection.setOrderedBy(user);
                        status = addGiftCardBalance(store, terminal, user, payment, selection, activate);
                        // The selection is added only after the card call succeeded. The printer
                        // manager then runs, and the order is written under its write lock,
                        // passing whether it was already the working order.
                        if (status.isSuccess()) {
                            ObjectSafe objectSafe = Manager.getOrderManager().getOrderSafe();
                            OrderRest.addSelection(store, order, selection, true, true, status);
                            Manager.runPrinterManager();
                            objectSafe.lockWriteLock(order.getRemoteId());
                            try {
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, working));
                                Manager.getOrderBackupManager().setOrder(order);
                            } finally {
                                objectSafe.unlockWriteLock(order.getRemoteId());
                            }
                            responseMsg = Application.generateResponseMessage(requestMsg, new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
                        } else {
                            // On failure, a new order is released and the current order cleared.
                            // An existing order keeps its state, and only the unadded selection is
                            // released.
                            if (!working) {
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                                responseMsg = Application.generateResponseMessage(requestMsg, status);
                            } else {
                                selection.release();
                                responseMsg = Application.generateResponseMessage(requestMsg, status);
                            }
                        }
                    } finally {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                } else {
                    responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseMsg = Application.generateResponseMessage(requestMsg, status);
        }
        return responseMsg;
    }

    private static Status addGiftCardBalance(Store store, Terminal terminal, User user, NewPaymentInfo paymentInfo, boolean activate) throws Exception {
        return addGiftCardBalance(store, terminal, user, paymentInfo, null, activate);
    }

    /**
     * Charges a gift card activation or added balance, using a temporary Payment that is released
     * before returning. The charge goes through the payment terminal when it supports gift, or
     * through the gift host URL otherwise. On success with a selection, the selection takes the
     * reference number, the card number as description and the approved subtotal as price. The
     * returned Status carries the balance message or the error.
     */
    private static Status addGiftCardBalance(Store store, Terminal terminal, User user, NewPaymentInfo paymentInfo, GiftCardSelection selection, boolean activate) throws Exception {
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Payment payment = new Payment(null);
        Status status = new Status();
        payment.setSubTotal(paymentInfo.getSubTotal());
        payment.setSurcharge(0);
        payment.setGratuity(0);
        payment.setTip(0);
        // Payment type 4 is a gift card
        payment.setType(Payment.PAYMENT_GIFT);
        payment.setNumber(paymentInfo.getNumber());
        com.selnoto.touchscreen.rest.internal.PaymentRest.setCardData(payment, paymentInfo.getPaymentCardData());
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);
        payment.setZipCode(paymentInfo.getAvsZipOnly());
        payment.setRemoteId(StoreManager.generateRemoteId(Manager.getTerminal()));
        if (terminal.isSupportedByPaymentTerminal(store, Payment.PAYMENT_GIFT)) {
            TerminalClient terminalClient = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (terminalClient != null) {
                if (terminal.getPaymentTerminal().isStandalone()) {
                    try {
                        if (terminalClient.startSession(store, Manager.getTerminal())) {
                            boolean result;
                            try {
                                if (activate) {
                                    result = terminalClient.activate(store, Manager.getTerminal(), payment, new Contact());
                                } else {
                                    result = terminalClient.addBalance(store, Manager.getTerminal(), payment, new Contact());
                                }
                                // A false return with a "0" code becomes "1", so isApproved below
                                // fails and the response message is reported.
                                if (!result) {
                                    if (payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                        payment.setResponseCode("1");
                                    }
                                }
                            } finally {
                                terminalClient.endSession(store, Manager.getTerminal());
                            }
                            // An approved payment must carry a balance, because the balance is
                            // unboxed and formatted into the message.
                            if (payment.isApproved()) {
                                status.setMessage(resourceBundle.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("Unable to start payment terminal session.");
                        }
                    } catch (Exception ex) {
                        Log.e(ex);
                        status.setError(true);
                        status.setMessage(ex.getMessage());
                        status.setException(ex);
                    }
                } else {
                    // A non-standalone terminal sends the temporary payment to the Terminal pwr
                    // found for it. The reply replaces payment, so the reference number and
                    // subtotal copied into the selection come from the reply, and the reply object
                    // is the one released at the end.
                    Terminal pwr = store.getTerminal((com.selnoto.touchscreen.PaymentTerminal)terminal.getPaymentTerminal());
                    if (pwr != null) {
                        String pwrUrl = StoreClient.getUrl(pwr.getNetworkName());
                        RequestEventMessage requestMsg = new RequestEventMessage("POST", pwrUrl + "/paymentTerminal/" + terminal.getPaymentTerminal().getId() + "/addBalance", payment);
                        requestMsg.setSourceId(terminal.getId());
                        requestMsg.setHostAddress(terminal.getNetworkName());
                        requestMsg.setDate(new Date());
                        if (requestMsg.getTimeout() == 0) {
                            requestMsg.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                        }
                        ResponseEventMessage responseMsg = pwr.sendMessageAndWait(requestMsg);
                        if (responseMsg != null && responseMsg.getMappable() instanceof Payment) {
                            payment = (Payment) responseMsg.getMappable();
                            if (payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                status.setMessage(resourceBundle.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            // No reply, or a reply without a Payment, fails with "Unable to add
                            // balance." on both the payment and the Status.
                            payment.setResponseCode("1");
                            payment.setResponseMsg("Unable to add balance.");
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else {
                        payment.setResponseCode("1");
                        payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                        status.setError(true);
                        status.setMessage(payment.getResponseMsg());
                    }
                }
            } else {
                status.setError(true);
                status.setMessage("No TerminalClient available.");
            }
        } else {
            // A failed URL lookup becomes an error Status and leaves url null, so the host call
            // below is skipped.
            String url = null;
            try {
                url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_GIFT);
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
            if (url != null && url.length() > 0) {
                GiftClient client = new GiftClient();
                HashMap<String, String> map = new HashMap<>();
                try {
                    // PAYMENT_GIFT_HOST is read only to decide whether an approved response
                    // message is printed.
                    String type = store.getParam("PAYMENT_GIFT_HOST");
                    if (activate) {
                        status = client.activate(url, map, store, payment);
                    } else {
                        status = client.addBalance(url, map, store, payment);
                    }
                    // When the host call succeeds but the card is not approved, the Status is
                    // turned into an error.
                    if (status.isSuccess()) {
                        if (!payment.isApproved()) {
                            status.setError(true);
                        } else {
                            // For one PAYMENT_GIFT_HOST value, a non-empty response message from
                            // an approval is printed on the receipt printer as a single line.
                            if (payment.getResponseMsg() != null && payment.getResponseMsg().length() > 0 && type != null && type.equals("MYSINGLELINK")) {
                                ArrayList<String> list = new ArrayList<>();
                                list.add(payment.getResponseMsg());
                                print(store, list);
                            }
                        }
                        // The response message replaces the Status message when the card is
                        // declined, when DO_NOT_SHOW_APPROVAL is not true, or on an add-balance
                        // call with the gift handler class named here. Java groups the && before
                        // the ||, so that last case needs both conditions.
                        if (!payment.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL")) || !activate && Manager.getGiftPaymentHandler() instanceof com.selnoto.host.spaysys.PaymentHandler) {
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else {
                        // A failed host call keeps the client's own message and falls back to the
                        // payment's response message only when the client left none.
                        status.setError(true);
                        if (status.getMessage() == null) {
                            status.setMessage(payment.getResponseMsg());
                        }
                    }
                } catch (Exception ex) {
                    // An exception is reported as PAYMENT_ERROR. The URL, its resolved IP and its
                    // port are logged, and an email goes to the exception address naming the
                    // terminal when one was given.
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("PAYMENT_ERROR"));
                    String ip = null;
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    try {
                        URL u = new URL(url);
                        ip = InetAddress.getByName(u.getHost()).getHostAddress();
                        Log.p("IP=" + ip + ", Port=" + u.getPort());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                    Log.p("******************************");
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=" + (ip == null ? "N/A" : ip));
                }
            }
        }
        // The selection is updated only on success, so a failed charge leaves its requested price
        // for the caller to release.
        if (status.isSuccess()) {
            if (selection != null && payment != null) {
                selection.setReferenceNumber(payment.getReferenceNumber());
                selection.setDescription(paymentInfo.getNumber());
                selection.setPrice(payment.getSubTotal());
                selection.setPriceCash(payment.getSubTotal());
            }
        }
        if (payment != null) {
            payment.release();
        }
        return status;
    }

    /**
     * Moves a gift card balance onto the card named by the request's number and card data. It uses
     * the payment terminal when that supports gift, and the gift host otherwise. The temporary
     * Payment is released before returning, and the Status carries the balance message or the
     * error.
     */
    private static Status transferGiftCardBalance(Store store, Terminal terminal, User user, NewPaymentInfo paymentInfo) throws Exception {
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Payment payment = new Payment(null);
        Status status = new Status();
        // The payment starts with every amount at 0 and identifies only the destination card. The
        // terminal paths pass it without the source card.
        payment.setSubTotal(0);
        payment.setSurcharge(0);
        payment.setGratuity(0);
        payment.setTip(0);
        payment.setType(Payment.PAYMENT_GIFT);
        payment.setNumber(paymentInfo.getNumber());
        com.selnoto.touchscreen.rest.internal.PaymentRest.setCardData(payment, paymentInfo.getPaymentCardData());
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);
        payment.setRemoteId(StoreManager.generateRemoteId(Manager.getTerminal()));
        if (terminal.isSupportedByPaymentTerminal(store, Payment.PAYMENT_GIFT)) {
            TerminalClient terminalClient = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (terminalClient != null) {
                if (terminal.getPaymentTerminal().isStandalone()) {
                    try {
                        if (terminalClient.startSession(store, Manager.getTerminal())) {
                            try {
                                // A false return with a "0" code becomes "1", so the transfer is
                                // reported as failed with the response message.
                                if (!terminalClient.transferBalance(store, Manager.getTerminal(), payment)) {
                                    if (payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                        payment.setResponseCode("1");
                                    }
                                }
                            } finally {
                                terminalClient.endSession(store, Manager.getTerminal());
                            }
                            if (payment.isApproved()) {
                                status.setMessage(resourceBundle.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("Unable to start payment terminal session.");
                        }
                    } catch (Exception ex) {
                        Log.e(ex);
                        status.setError(true);
                        status.setMessage(ex.getMessage());
                        status.setException(ex);
                    }
                } else {
                    Terminal pwr = store.getTerminal((com.selnoto.touchscreen.PaymentTerminal)terminal.getPaymentTerminal());
                    if (pwr != null) {
                        String pwrUrl = StoreClient.getUrl(pwr.getNetworkName());
                        // The forwarded request uses the transfer path of the payment terminal.
                        // The reply replaces payment, and the balance shown comes from that reply.
                        RequestEventMessage requestMsg = new RequestEventMessage("POST", pwrUrl + "/paymentTerminal/" + terminal.getPaymentTerminal().getId() + "/transfer", payment);
                        requestMsg.setSourceId(terminal.getId());
                        requestMsg.setHostAddress(terminal.getNetworkName());
                        requestMsg.setDate(new Date());
                        if (requestMsg.getTimeout() == 0) {
                            requestMsg.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                        }
                        ResponseEventMessage responseMsg = pwr.sendMessageAndWait(requestMsg);
                        if (responseMsg != null && responseMsg.getMappable() instanceof Payment) {
                            payment = (Payment) responseMsg.getMappable();
                            if (payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                status.setMessage(resourceBundle.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            payment.setResponseCode("1");
                            payment.setResponseMsg("Unable to transfer.");
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else {
                        payment.setResponseCode("1");
                        payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                        status.setError(true);
                        status.setMessage(payment.getResponseMsg());
                    }
                }
            } else {
                status.setError(true);
                status.setMessage("No TerminalClient available.");
            }
        } else {
            String url = null;
            try {
                url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_GIFT);
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
            if (url != null && url.length() > 0) {
                GiftClient client = new GiftClient();
                HashMap<String, String> map = new HashMap<>();
                try {
                    // When only a source number was sent, it is put into new PaymentCardData with
                    // the security public key. The result is stored back on the request object
                    // before transferBalance uses it.
                    if (paymentInfo.getPaymentCardDataFrom() == null && paymentInfo.getNumberFrom() != null) {
                        PaymentCardData paymentCardData = new PaymentCardData();
                        paymentCardData.setNumber(Security.getInstance().getPublicKey(), paymentInfo.getNumberFrom());
                        paymentInfo.setPaymentCardDataFrom(paymentCardData);
                    }
                    status = client.transferBalance(url, map, store, payment, paymentInfo.getPaymentCardDataFrom());
                    // The Status message is always replaced by the payment's response message. A
                    // successful call still fails when the payment is not approved.
                    status.setMessage(payment.getResponseMsg());
                    if (status.isSuccess()) {
                        status.setError(!payment.isApproved());
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("PAYMENT_ERROR"));
                    String ip = null;
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    try {
                        URL u = new URL(url);
                        ip = InetAddress.getByName(u.getHost()).getHostAddress();
                        Log.p("IP=" + ip + ", Port=" + u.getPort());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                    Log.p("******************************");
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=" + (ip == null ? "N/A" : ip));
                }
            }
        }
        if (payment != null) {
            payment.release();
        }
        return status;
    }

    /**
     * Looks up a card balance for the request's payment type without touching the order or taking
     * the order lock. Only the host path sets the card number and card data on the payment; the
     * terminal paths send it without them. The answer is a Status whose message holds the
     * formatted balance or the error.
     */
    private static UIResponseEventMessage getBalance(UIRequestEventMessage requestMsg, Store store, Terminal terminal) throws Exception {
        User user = Manager.getUser();
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        UIResponseEventMessage responseMsg;
        if (requestMsg.getMappable() instanceof NewPaymentInfo) {
            NewPaymentInfo paymentInfo = (NewPaymentInfo)requestMsg.getMappable();
            Payment payment = new Payment(null);
            Status status = new Status();
            payment.setSubTotal(0);
            payment.setSurcharge(0);
            payment.setGratuity(0);
            payment.setTip(0);
            payment.setType(paymentInfo.getType());
            payment.setCreatedBy(user);
            payment.setTerminal(terminal);
            if (terminal.isSupportedByPaymentTerminal(store, paymentInfo.getType())) {
                TerminalClient terminalClient = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                if (terminalClient != null) {
                    if (terminal.getPaymentTerminal().isStandalone()) {
                        try {
                            if (terminalClient.startSession(store, Manager.getTerminal())) {
                                try {
                                    terminalClient.getBalance(store, Manager.getTerminal(), payment, new Contact());
                                } finally {
                                    terminalClient.endSession(store, Manager.getTerminal());
                                }
                                // The balance is formatted only for an approved payment, which
                                // must therefore carry one.
                                if (payment.isApproved()) {
                                    status.setMessage(resourceBundle.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                                } else {
                                    status.setError(true);
                                    status.setMessage(payment.getResponseMsg());
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(ex);
                            status.setError(true);
                            status.setMessage(ex.getMessage());
                            status.setException(ex);
                        }
                    } else {
                        Terminal pwr = store.getTerminal((com.selnoto.touchscreen.PaymentTerminal)terminal.getPaymentTerminal());
                        if (pwr != null) {
                            String pwrUrl = StoreClient.getUrl(pwr.getNetworkName());
                            RequestEventMessage requestMsg2 = new RequestEventMessage("POST", pwrUrl + "/paymentTerminal/" + terminal.getPaymentTerminal().getId() + "/balance", payment);
                            requestMsg2.setSourceId(terminal.getId());
                            requestMsg2.setHostAddress(terminal.getNetworkName());
                            requestMsg2.setDate(new Date());
                            if (requestMsg2.getTimeout() == 0) {
                                requestMsg2.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                            }
                            ResponseEventMessage responseMsg2 = pwr.sendMessageAndWait(requestMsg2);
                            if (responseMsg2 != null && responseMsg2.getMappable() instanceof Payment) {
                                // The reply is read into a separate Payment, so the request
                                // payment keeps its fields while the balance comes from the reply.
                                Payment result = (Payment) responseMsg2.getMappable();
                                if (result.getResponseCode() != null && result.getResponseCode().equals("0")) {
                                    status.setMessage(resourceBundle.getString("BALANCE") + ": " + Formatter.formatAmount(result.getBalance().longValue()));
                                } else {
                                    status.setError(true);
                                    status.setMessage(result.getResponseMsg());
                                }
                            } else {
                                payment.setResponseCode("1");
                                payment.setResponseMsg("Unable to check balance.");
                            }
                        } else {
                            payment.setResponseCode("1");
                            payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("No TerminalClient available.");
                }
            } else {
                try {
                    String url = PaymentClient.getPaymentTypeUrl(store, paymentInfo.getType());
                    if (url != null && url.length() > 0) {
                        GiftClient client = new GiftClient();
                        HashMap<String, String> map = new HashMap<>();
                        payment.setNumber(paymentInfo.getNumber());
                        com.selnoto.touchscreen.rest.internal.PaymentRest.setCardData(payment, paymentInfo.getPaymentCardData());
                        try {
                            String type = store.getParam("PAYMENT_GIFT_HOST");
                            // The host's Status counts only through its message. The error flag
                            // follows the payment's approval, and the message prefers the
                            // payment's non-empty response message over the Status message.
                            Status balance = client.getBalance(url, map, store, payment);
                            status.setError(!payment.isApproved());
                            status.setMessage(payment.getResponseMsg() != null && !payment.getResponseMsg().isEmpty() ? payment.getResponseMsg() : balance.getMessage());
                            if (payment.getResponseMsg() != null && payment.getResponseMsg().length() > 0 && type != null && type.equals("MYSINGLELINK")) {
                                ArrayList<String> list = new ArrayList<>();
                                list.add(payment.getResponseMsg());
                                print(store, list);
                            }
                        } catch (Exception ex) {
                            Log.e(ex);
                            status.setError(true);
                            status.setMessage(resourceBundle.getString("PAYMENT_ERROR"));
                            status.setException(ex);
                        }
                    }
                } catch (Exception ex) {
                    status.setError(true);
                    status.setMessage(ex.getMessage());
                    status.setException(ex);
                }
            }
            responseMsg = Application.generateResponseMessage(requestMsg, status);
        } else {
            responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
        }
        return responseMsg;
    }

    private static UIResponseEventMessage transfer(UIRequestEventMessage requestMsg, Store store, Terminal terminal) throws Exception {
        User user = Manager.getUser();
        Status status = new Status();
        UIResponseEventMessage responseMsg;
        if (requestMsg.isGranted(store, "ADD_BALANCE_GIFT_CARD", status)) {
            if (requestMsg.getMappable() instanceof NewPaymentInfo) {
                NewPaymentInfo payment = (NewPaymentInfo)requestMsg.getMappable();
                // A transfer needs a source card, given either as a number or as card data.
                // Without one it is an invalid request.
                if (payment.getNumberFrom() != null || payment.getPaymentCardDataFrom() != null) {
                    responseMsg = Application.generateResponseMessage(requestMsg, transferGiftCardBalance(store, terminal, user, payment));
                } else {
                    responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseMsg = Application.generateResponseMessage(requestMsg, status);
        }
        return responseMsg;
    }

    /**
     * Finds orders for the tip-adjust screen and returns their remote ids as a MappableList. The
     * first non-null filter in TipAdjustInfo picks the search, in this order: user, reference
     * number, terminal, order remote id, approval, bar code, or none. Name-keyed results are
     * sorted by the upper-cased name, then by remote id after ten spaces. isUnadjustedOnly drops
     * orders already tip-adjusted, but only in the user, empty-reference, terminal and unfiltered
     * searches.
     */
    private static UIResponseEventMessage getPaymentTips(UIRequestEventMessage requestMsg, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseMsg;
        if (requestMsg.getMappable() instanceof TipAdjustInfo) {
            TipAdjustInfo tips = (TipAdjustInfo)requestMsg.getMappable();
            ArrayList<String> list = new ArrayList<>();
            List<CustomerOrder> orders = new ArrayList<>();
            if (tips.getUser() != null) {
                TreeMap<String, CustomerOrder> ordersByUser = new TreeMap<>();
                // The user search walks every order from getOrders, not the permission-filtered
                // set the other searches use. store.getUser must find the given id, because its id
                // is read for each order.
                User filterUser = (User)store.getUser(tips.getUser().longValue());
                Enumeration e = Manager.getOrderManager().getOrders();
                while (e.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder)e.nextElement();
                    if (order.getPaymentCount() > 0 && order.isTipAdjustable(store) && order.getOwner() != null && order.getOwner().getId() == filterUser.getId()) {
                        if (!tips.isUnadjustedOnly() || !order.isTipAdjusted(store)) {
                            // Example key: an order named "Bar 5" with remote id A1 becomes "BAR
                            // 5", ten spaces, then A1. Names that differ only in case therefore
                            // sort together, and equal names sort by remote id.
                            ordersByUser.put(order.getName().toUpperCase() + "          " + order.getRemoteId(), order);
                        }
                    }
                }
                orders.addAll(ordersByUser.values());
            } else if (tips.getReferenceNumber() != null) {
                // A non-empty reference number adds each order once, at the first payment whose
                // reference matches exactly and, when a terminal filter is set, was taken on that
                // terminal. Tip-adjustability is not checked in this search.
                if (tips.getReferenceNumber().length() > 0) {
                    Enumeration e = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                    while (e.hasMoreElements()) {
                        CustomerOrder order = (CustomerOrder)e.nextElement();
                        if (order.getPaymentCount() > 0) {
                            for (com.selnoto.Payment payment: order.getPayments()) {
                                if (payment.getReferenceNumber() != null) {
                                    if (payment.getReferenceNumber().equals(tips.getReferenceNumber())) {
                                        if (tips.getTerminal() == null || tips.getTerminal().longValue() == payment.getTerminal().getId()) {
                                            orders.add(order);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // An empty reference number lists all tip-adjustable orders grouped by
                    // reference number in numeric order. Reference numbers are parsed as long, so
                    // "0042" and "42" share a group. Reference numbers that are not numeric are
                    // grouped last.
                    TreeMap<Long, TreeMap<String, CustomerOrder>> ordersByRefNumber = new TreeMap<>();
                    Enumeration e = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                    String lastRemoteId = null;
                    while (e.hasMoreElements()) {
                        CustomerOrder order = (CustomerOrder)e.nextElement();
                        if (order.getPaymentCount() > 0 && order.isTipAdjustable(store)) {
                            if (!tips.isUnadjustedOnly() || !order.isTipAdjusted(store)) {
                                for (com.selnoto.Payment payment: order.getPayments()) {
                                    if (payment.getReferenceNumber() != null && payment.getReferenceNumber().length() > 0) {
                                        if (tips.getTerminal() == null || tips.getTerminal().longValue() == payment.getTerminal().getId()) {
                                            // lastRemoteId lets each order in only once. After its
                                            // first qualifying payment is grouped, its later
                                            // payments are skipped, so an order with two
                                            // references appears only under the first.
                                            if (lastRemoteId == null || !lastRemoteId.equals(order.getRemoteId())) {
                                                String orderData = order.getName().toUpperCase() + "          " + order.getRemoteId();
                                                Long refNumber;
                                                try {
                                                    refNumber = Long.valueOf(payment.getReferenceNumber());
                                                } catch (NumberFormatException ex) {
                                                    refNumber = Long.MAX_VALUE;
                                                }
                                                // Within a reference group, orders are kept in a
                                                // TreeMap keyed like the other searches, by
                                                // upper-cased name then remote id.
                                                TreeMap<String, CustomerOrder> orderPair = ordersByRefNumber.get(refNumber);
                                                if (orderPair == null) {
                                                    orderPair = new TreeMap<String, CustomerOrder>();
                                                    ordersByRefNumber.put(refNumber, orderPair);
                                                }
                                                orderPair.put(orderData, order);
                                                lastRemoteId = order.getRemoteId();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Groups come out in ascending reference number, with the non-numeric group
                    // keyed by Long.MAX_VALUE last.
                    for (TreeMap<String, CustomerOrder> c: ordersByRefNumber.values()) {
                        orders.addAll(c.values());
                    }
                }
            } else if (tips.getTerminal() != null) {
                TreeMap<String, CustomerOrder> ordersByTerminal = new TreeMap<>();
                Terminal filterTerminal = (Terminal)store.getTerminal(tips.getTerminal().longValue());
                Enumeration e = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                while (e.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder)e.nextElement();
                    // The terminal search matches the terminal recorded on the order, while the
                    // reference-number search matches the terminal on each payment.
                    if (order.getPaymentCount() > 0 && order.isTipAdjustable(store) && order.getTerminal().getId() == filterTerminal.getId()) {
                        if (!tips.isUnadjustedOnly() || !order.isTipAdjusted(store)) {
                            ordersByTerminal.put(order.getName().toUpperCase() + "          " + order.getRemoteId(), order);
                        }
                    }
                }
                orders.addAll(ordersByTerminal.values());
            } else if (tips.getOrderRemoteId() != null) {
                // A direct remote id lookup skips every check: the order is returned whether or
                // not it has payments or is tip-adjustable.
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(tips.getOrderRemoteId());
                if (order != null) {
                    orders.add(order);
                }
            } else if (tips.getApproval() != null) {
                Enumeration e = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                while (e.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder)e.nextElement();
                    if (order.getPaymentCount() > 0) {
                        for (com.selnoto.Payment payment: order.getPayments()) {
                            // Approval codes match case-insensitively. Each order is added once,
                            // at its first matching payment, and tip-adjustability is not checked.
                            if (payment.getApproval() != null && payment.getApproval().equalsIgnoreCase(tips.getApproval())) {
                                orders.add(order);
                                break;
                            }
                        }
                    }
                }
            } else if (tips.getBarCode() != null) {
                // A bar code counts only when its batch id equals the store's current batch.
                // Otherwise, or when no order has that remote id, the list stays empty.
                long batchId = CustomerOrder.getBatchIdFromBarCode(tips.getBarCode());
                String orderId = CustomerOrder.getRemoteIdFromBarCode(tips.getBarCode());
                if (batchId == store.getBatchId()) {
                    CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
                    if (order != null) {
                        orders.add(order);
                    }
                }
            } else {
                // With no filter, every permitted order that has payments and is tip-adjustable is
                // listed in name-key order.
                TreeMap<String, CustomerOrder> ordersByUser = new TreeMap<>();
                Enumeration e = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                while (e.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder)e.nextElement();
                    if (order.getPaymentCount() > 0 && order.isTipAdjustable(store)) {
                        if (!tips.isUnadjustedOnly() || !order.isTipAdjusted(store)) {
                            ordersByUser.put(order.getName().toUpperCase() + "          " + order.getRemoteId(), order);
                        }
                    }
                }
                orders.addAll(ordersByUser.values());
            }
            // Only remote ids are returned, so the client must fetch each order separately.
            for (CustomerOrder order: orders) {
                list.add(order.getRemoteId());
            }
            responseMsg = Application.generateResponseMessage(requestMsg, new MappableList(list));
        } else {
            responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
        }
        return responseMsg;
    }

    /**
     * Checks a proposed change to a payment's subtotal, gratuity or tip without changing the
     * payment itself. It returns the request's PaymentInfo inside the Status, with amounts
     * corrected where limits apply, or reset to the stored amounts on any error. Subtotal changes
     * are allowed only for auth-only payments. Gratuity and tip changes must pass the cash drawer
     * checks and the tip percentage rules, and the drawer may be opened here.
     */
    private static UIResponseEventMessage verify(UIRequestEventMessage requestMsg, Store store, Terminal terminal) throws Exception {
        User user = Manager.getUser();
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        UIResponseEventMessage responseMsg;
        if (requestMsg.getMappable() instanceof PaymentInfo) {
            PaymentInfo payment = (PaymentInfo)requestMsg.getMappable();
            Status status = new Status();
            String s;
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Payment paymentObj = (Payment)order.getPayment(payment.getRemoteId());
                if (!paymentObj.isVoid()) {
                    long subTotal = payment.getSubTotal();
                    long gratuity = payment.getGratuity();
                    long tip = payment.getTip();
                    // The stored surcharge is copied into the returned info first, so the client
                    // sees the current surcharge unless a recalculation below replaces it.
                    payment.setSurcharge(paymentObj.getSurcharge());
                    if (paymentObj.getSubTotal() != subTotal) {
                        if (paymentObj.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                            // An auth-only subtotal may grow by the order's suggested gratuity
                            // minus the gratuity already on the order. Example: balance due 4000,
                            // suggested 800 and gratuity 200 give a cap of 4600. A request of 4500
                            // is accepted and split into subtotal 4000 and gratuity 500, while
                            // 4700 fails with AMOUNT_GREAT_THAN_DUE showing 4600.
                            long expectedTotalOrderValue = order.getGratuitySuggested();
                            long gratuityTotalOrderValue = order.getGratuity();
                            long orderBalance = order.getBalanceDue();
                            long maxPreAuthValue = orderBalance + (expectedTotalOrderValue - gratuityTotalOrderValue);

                            if (maxPreAuthValue < 0 || subTotal > maxPreAuthValue) {
                                String[] args = {resourceBundle.getString("CURRENCY_SYMBOL") +
                                    Formatter.formatAmount(maxPreAuthValue)};
                                s = resourceBundle.getString("AMOUNT_GREAT_THAN_DUE", args);

                                status.setError(true);
                                status.setMessage(s);
                            } else {
                                if (subTotal > orderBalance) {
                                    payment.setGratuity(subTotal - orderBalance);
                                    payment.setSubTotal(orderBalance);
                                } else {
                                    // When the subtotal fits within the balance, a requested
                                    // gratuity above the remaining suggested amount is cut to it.
                                    // With the figures above, a gratuity of 700 becomes 600.
                                    long maxTipValue = expectedTotalOrderValue - gratuityTotalOrderValue;
                                    if (gratuity > maxTipValue) {
                                        payment.setGratuity(maxTipValue);
                                    }
                                }
                                // The surcharge is recomputed from the corrected subtotal, unless
                                // CC_SURCHARGE_REMOVE is true and the payment carries no
                                // surcharge.
                                if (!Boolean.parseBoolean(store.getParam("CC_SURCHARGE_REMOVE")) || paymentObj.getSurcharge() > 0) {
                                    payment.setSurcharge(Payment.calculateSurcharge(store, payment.getSubTotal()));
                                }
                            }
                        } else {
                            // A subtotal change on any type other than auth-only is rejected with
                            // "Invalid request.".
                            status.setError(true);
                            status.setMessage("Invalid request.");
                        }
                    }
                    // The drawer checks run only when the gratuity or tip changes. In order: a
                    // payment already cashed out fails, a drawer that is not on this terminal
                    // points to the first terminal that has it, and a drawer the user has not
                    // cashed in fails.
                    if (status.isSuccess() && (paymentObj.getGratuity() != gratuity || paymentObj.getTip() != tip)) {
                        if (paymentObj.getCashDrawer() != null && store.isCashedOutSubTotal(paymentObj.getRemoteId())) {
                            String[] args = {paymentObj.getCashDrawer().getName(), paymentObj.getTerminal().getName()};
                            s = resourceBundle.getString("CANNOT_ADJUST_PAYMENT_ALREADY_CASHED_OUT_X_ON_Y", args);

                            status.setError(true);
                            status.setMessage(s);
                        } else if (paymentObj.getCashDrawer() != null && !terminal.contains(paymentObj.getCashDrawer())) {
                            Vector<com.selnoto.Terminal> terminals = store.getTerminals(paymentObj.getCashDrawer());
                            if (terminals.size() > 0) {
                                String[] args = {((Terminal)terminals.elementAt(0)).getName()};
                                s = resourceBundle.getString("USE_TERMINAL_X_TO_ADJUST_PAYMENT", args);

                                status.setError(true);
                                status.setMessage(s);
                            }
                        } else if (paymentObj.getCashDrawer() != null && terminal.contains(paymentObj.getCashDrawer()) && store.getCashedInCashInOut(user, paymentObj.getCashDrawer()) == null) {
                            String[] args = {paymentObj.getCashDrawer().getName()};
                            s = resourceBundle.getString("CANNOT_ADJUST_PAYMENT_NOT_ASSIGNED_TO_CASH_DRAWER_X", args);

                            status.setError(true);
                            status.setMessage(s);
                        } else {
                            boolean openDrawer = false;
                            // validateTipAmount runs only when the tip changed, because && stops
                            // at the first false. Its result, together with a drawer on the
                            // payment, decides whether the drawer opens.
                            if ((paymentObj.getTip() != tip) && validateTipAmount(requestMsg, store, subTotal, tip, status) && paymentObj.getCashDrawer() != null) {
                                openDrawer = true;
                            }
                            if (status.isSuccess() && paymentObj.getGratuity() != gratuity) {
                                // Gratuity may only go down, except on auth-only payments.
                                // Example: an original gratuity of 500 with a request of 600 fails
                                // with EXCEEDED_ORIGINAL_GRATUITY naming 500.
                                if (gratuity > paymentObj.getGratuity() && paymentObj.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                                    String[] args = {resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(paymentObj.getGratuity())};
                                    s = resourceBundle.getString("EXCEEDED_ORIGINAL_GRATUITY", args);

                                    status.setError(true);
                                    status.setMessage(s);
                                } else {
                                    if (paymentObj.getCashDrawer() != null) {
                                        openDrawer = true;
                                    }
                                }
                            }
                            if (status.isSuccess()) {
                                // The drawer opens here, during verification, before any adjust
                                // request is made.
                                if (openDrawer) {
                                    CashDrawer cashDrawer = (CashDrawer)paymentObj.getCashDrawer();
                                    cashDrawer.openDrawer(terminal);
                                }
                            }
                        }
                    }
                    // On any error, the returned PaymentInfo is reset to the stored subtotal,
                    // gratuity and tip, so the UI gets back the payment's current amounts. It
                    // keeps whatever surcharge was set above.
                    if (status.isError()) {
                        payment.setSubTotal(paymentObj.getSubTotal());
                        payment.setGratuity(paymentObj.getGratuity());
                        payment.setTip(paymentObj.getTip());
                    }
                } else {
                    status.setError(true);
                    s = resourceBundle.getString("VOIDED");
                    status.setMessage(s);
                }
            } catch (Exception ex) {
                Log.e(ex);
                status.setError(true);
                status.setMessage(ex.getMessage());
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
            // The PaymentInfo is attached after the lock is released. The Status therefore carries
            // it in every outcome, including a voided payment or an exception.
            status.setStatus(payment);
            responseMsg = Application.generateResponseMessage(requestMsg, status);
        } else {
            responseMsg = Application.generateResponseMessage(requestMsg, Application.generateErrorStatus("Invalid request."));
        }
        return responseMsg;
    }

    /**
     * Checks the amount passed as gratuity (verify passes the new tip) against two percentages of
     * subTotal. PAYMENT_TIP_PERCENTAGE_THRESHOLD is enforced unless the user is granted the
     * override, and PAYMENT_TIP_PERCENTAGE_VALIDATION only leaves a warning message. Returns false
     * only when the enforced limit is exceeded without the override. A setting of 0 or less
     * disables its check.
     */
    private static boolean validateTipAmount(UIRequestEventMessage requestMsg, Store store, long subTotal, long gratuity, Status status) throws Exception {
        boolean adjust = true;
        boolean valid = false;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        int paymentTipThreshold = Configuration.getIntegerParam(store, "PAYMENT_TIP_PERCENTAGE_VALIDATION", 0);
        int tipThreshold = Configuration.getIntegerParam(store, "PAYMENT_TIP_PERCENTAGE_THRESHOLD", 0);
        if (tipThreshold > 0) {
            // Example: subTotal 5000 with threshold 20 gives round(5000 * 20 / 100.0) = 1000. A
            // tip of 1200 exceeds it, so EXCEEDED_TIP_PERCENTAGE is set and the override
            // permission is checked.
            long overridePercentage = Math.round((subTotal * tipThreshold) / 100.0);
            if (gratuity > overridePercentage) {
                String s = resourceBundle.getString("EXCEEDED_TIP_PERCENTAGE",
                                new String[] { resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(gratuity), tipThreshold + "%" });
                status.setMessage(s);
                if (!requestMsg.isGranted(store, "OVERRIDE_TIP_PERCENTAGE_THRESHOLD", status)) {
                    status.setError(true);
                    adjust = false;
                }
            } else {
                valid = true;
            }
        } else {
            valid = true;
        }
        // The warning check runs only when the enforced check passed or was off. After a granted
        // override, valid stays false, so only the first message remains.
        if (valid && paymentTipThreshold > 0) {
            long overridePercentage = Math.round((subTotal * paymentTipThreshold) / 100.0);
            if (gratuity > overridePercentage) {
                String s = resourceBundle.getString("EXCEEDED_TIP_PERCENTAGE",
                        new String[] { resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(gratuity), paymentTipThreshold + "%" });
                status.setMessage(s);
            }
        }
        // A warning sets a message but no error, so verify still succeeds and shows the message.
        return adjust;
    }

    /**
     * Prints the given lines on the configured receipt printer with its line width and trailing
     * blank lines. The connection is closed even when printing throws.
     */
    private static void print(Store store, ArrayList<String> lines) throws Exception {
        PrinterConnection printerConnection = new PrinterConnection();
        try {
            printerConnection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
            Receipt.print(printerConnection.getPrinter(), printerConnection.getOutputStream(), store, lines, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines());
        } finally {
            try {
                // A close failure is only logged, so it never hides an exception from printing or
                // replaces a normal return.
                printerConnection.close();
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * Voids a payment with Authorize.Net's JSON API, using the reference number as the referenced
     * transaction. Results go only into status: on any non-OK answer or exception, error is set
     * with a code and text. Nothing is returned and nothing is thrown.
     */
    private static void cancelAuthorizeNetPayment(Store store, Payment paymentObj, Status status) {
        try {
            Map<String, Object> payload = new HashMap<>();
            Map<String, Object> createTransactionRequest = new HashMap<>();
            Map<String, String> merchantAuthentication = new HashMap<>();
            Map<String, String> transactionRequest = new HashMap<>();
            // The payload nests the merchant login and transaction key from store parameters, plus
            // a voidTransaction request, under createTransactionRequest.
            payload.put("createTransactionRequest", createTransactionRequest);
            createTransactionRequest.put("merchantAuthentication", merchantAuthentication);
            createTransactionRequest.put("transactionRequest", transactionRequest);
            merchantAuthentication.put("name", store.getParam("HOST_AUTH_NET_API_LOGIN_ID"));
            merchantAuthentication.put("transactionKey", store.getParam("HOST_AUTH_NET_TRANSACTION_KEY"));
            transactionRequest.put("transactionType", "voidTransaction");
            transactionRequest.put("refTransId", paymentObj.getReferenceNumber());
            int timeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            // HOST_AUTH_NET_URL overrides the base URL. The connect timeout comes from the socket
            // setting and the read timeout from PAYMENT_TRANSACTION_TIMEOUT, default 30000.
            String url = Configuration.getParam(store, "HOST_AUTH_NET_URL", "https://api.authorize.net") + "/xml/v1/request.api/createTransactionRequest";
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(url).timeout(timeout).readTimeout(readTimeout)
                    .body(mapper.writeValueAsString(payload)).jsonContent(), timeout, readTimeout);
            if (fetchResult.getStatus().isSuccess()) {
                Map<String, Object> response = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
                // The parsed response is expected to hold maps as HashMap instances, since the
                // casts here and below assume it. A missing or empty transactionResponse skips the
                // code checks.
                HashMap<String, Object> transactionResponse = (HashMap<String, Object>) response.get("transactionResponse");
                if (transactionResponse != null && !transactionResponse.isEmpty()) {
                    // Any message or error code other than 1 fails the void
                    if (transactionResponse.containsKey("messages")) {
                        // Each message or error whose code is not "1" sets the error. When several
                        // fail, the last one's code and text remain as the message.
                        for (HashMap<String, Object> message : (ArrayList<HashMap<String, Object>>) transactionResponse.get("messages")) {
                            if (!message.get("code").equals("1")) {
                                status.setError(true);
                                status.setMessage((String) message.get("code") + ": " + (String) message.get("text"));
                            }
                        }

                    } else if (transactionResponse.containsKey("errors")) {
                        for (HashMap<String, Object> error : (ArrayList<HashMap<String, Object>>) transactionResponse.get("errors")) {
                            if (!error.get("errorCode").equals("1")) {
                                status.setError(true);
                                status.setMessage((String) error.get("errorCode") + ": " + (String) error.get("errorText"));
                            }
                        }
                    }
                }
                // The top-level resultCode is checked as well. Anything but "Ok" reports the first
                // message's code and text, even after the transaction checks passed.
                if (response.get("messages") != null && !((HashMap) response.get("messages")).isEmpty()) {
                    HashMap<String, Object> messages = (HashMap<String, Object>) response.get("messages");

                    if (!messages.get("resultCode").equals("Ok")) {
                        HashMap<String, Object> message = (HashMap<String, Object>) ((ArrayList) messages.get("message")).get(0);
                        status.setError(true);
                        status.setMessage((String) message.get("code") + ": " + (String) message.get("text"));
                    }
                }
            } else {
                // A failed fetch copies the fetch Status message and exception into status.
                status.setError(true);
                status.setMessage(fetchResult.getStatus().getMessage());
                status.setException(fetchResult.getStatus().getException());
            }
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setMessage(e.getMessage());
            status.setException(e);
        }
    }

    /**
     * Voids an online credit payment with a Stripe refund of the charge named by the reference
     * number. The outcome goes into status; only an already-refunded charge clears the error.
     */
    private static void cancelStripePayment(Store store, Payment paymentObj, Status status) {
        try {
            int timeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            // The charge id is passed as a query parameter and the body is empty. The call uses
            // basic auth with the secret key from HOST_STRIPE_SECRET_KEY as the user and an empty
            // password.
            String url = Configuration.getParam(store, "HOST_STRIPE_URL", "https://api.stripe.com") + "/v1/refunds?charge=" + paymentObj.getReferenceNumber();
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(url).contentType("application/x-www-form-urlencoded").basicAuth(store.getParam("HOST_STRIPE_SECRET_KEY"), "").timeout(timeout).readTimeout(readTimeout).jsonContent(), timeout, readTimeout);
            if (!fetchResult.getStatus().isSuccess()) {
                String errMsg = fetchResult.getStatus().getMessage();
                status.setError(true);
                if (errMsg != null) {
                    try {
                        // An error body that starts with "{" is read as JSON, and its
                        // error.message replaces the raw text. Parse failures are only logged and
                        // keep the raw text as the message.
                        if (errMsg.startsWith("{")) {
                            Map<String, Object> map = mapper.readValue(errMsg, Map.class);
                            Map<String, String> err = (Map) map.get("error");
                            if (err != null) {
                                String code = err.get("code");
                                // An already refunded charge counts as voided
                                if (code != null && code.equals("charge_already_refunded")) {
                                    status.setError(false);
                                }
                                errMsg = err.get("message");
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
                // The message and exception are set even when the refund counted as done. The
                // caller uses only the error flag to decide the result.
                status.setMessage(errMsg);
                status.setException(fetchResult.getStatus().getException());
            }
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setMessage(e.getMessage());
            status.setException(e);
        }
    }
}
