package com.valvaza.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.URL;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.torberix.db.Mappable;
import com.torberix.db.MappableList;
import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.host.PaymentCardData;
import com.torberix.host.frontdeskanywhere.PaymentHandler;
import com.torberix.net.Security;
import com.torberix.util.Formatter;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Contact;
import com.valvaza.MainSelection;
import com.valvaza.ordyximpl.InetAddress;
import com.valvaza.terminal.TerminalClient;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.Area;
import com.valvaza.touchscreen.CashDrawer;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerClient;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.GiftCardSelection;
import com.valvaza.touchscreen.GiftClient;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.ObjectMapper;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.Payment;
import com.valvaza.touchscreen.PaymentClient;
import com.valvaza.touchscreen.PrinterConnection;
import com.valvaza.touchscreen.Receipt;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreClient;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.alert.AlertManager;
import com.valvaza.touchscreen.ui.NewPaymentInfo;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.PaymentInfo;
import com.valvaza.touchscreen.ui.PaymentPrint;
import com.valvaza.touchscreen.ui.TipAdjustInfo;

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
 * Holds no fields; every method is static and works on the process-wide state reached through
 * Manager, so calls arriving on different threads meet only through the order lock and the
 * orderSafe write locks taken inside the handlers.
 */
public class PaymentRest {

    /**
     * Evaluates the local URI for a payment and returns a ui response event
     * message based on the found request
     *
     * @param requestEventMessage The request to handle
     * @param store Current store configuration of the application
     * @param terminal Configuration of the current machine used by the
     * application
     * @param tokenizer The string breakdown of the passed in string
     * @return UIResponseEventMessage Response event based on the passed in
     * request, or null if the request is not handled here
     * @throws Exception May be thrown if an issue occurs during code execution
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer tokenizer)
            throws Exception
    {
        // Stays null when no token follows, the token is unknown or the request is not a POST, so
        // the caller can tell that this class did not handle the request.
        UIResponseEventMessage result = null;

        if (tokenizer.hasMoreElements())
        {
            // Only one token is consumed here; the handlers never receive the tokenizer, so any
            // further tokens are left unread.
            String token = tokenizer.nextToken();

            // A string switch matches exactly and is case-sensitive, so for example a token of
            // Sale matches no case and the method returns null.
            switch (token)
            {
                case "adjust":
                    // Every case requires POST; a GET or any other method for a known token also
                    // leaves the result null rather than producing an error reply.
                    if (requestEventMessage.isPost())
                    {
                        result = adjust(requestEventMessage, store, terminal);
                    }
                    break;
                case "cancel":
                    if (requestEventMessage.isPost())
                    {
                        result = cancel(requestEventMessage, store, terminal);
                    }
                    break;
                case "verify":
                    if (requestEventMessage.isPost())
                    {
                        result = verify(requestEventMessage, store, terminal);
                    }
                    break;
                // The sale, refund and auth tokens all lead to process, which never sees the
                // token. It treats the payment as a refund when the working order has type -9, as
                // an authorization when the payment info has type 10, and otherwise as a forced
                // sale or a plain sale, so the token alone cannot force a refund.
                case "sale":
                    if (requestEventMessage.isPost())
                    {
                        result = process(requestEventMessage, store, terminal);
                    }
                    break;
                case "refund":
                    if (requestEventMessage.isPost())
                    {
                        result = process(requestEventMessage, store, terminal);
                    }
                    break;
                case "auth":
                    if (requestEventMessage.isPost())
                    {
                        result = process(requestEventMessage, store, terminal);
                    }
                    break;
                // The tips search only reads orders and returns the remote ids of the matches; it
                // changes no order or payment.
                case "tips":
                    if (requestEventMessage.isPost())
                    {
                        result = getPaymentTips(requestEventMessage, store, terminal);
                    }
                    break;
                case "activate":
                    if (requestEventMessage.isPost())
                    {
                        result = activate(requestEventMessage, store, terminal);
                    }
                    break;
                // The false flag makes addBalance add to a card that is already active; activate
                // calls the same method with true when it is given a positive amount.
                case "addBalance":
                    if (requestEventMessage.isPost())
                    {
                        result = addBalance(requestEventMessage, store, terminal, false);
                    }
                    break;
                // transfer, activate and addBalance are guarded by the same ADD_BALANCE_GIFT_CARD
                // permission.
                case "transfer":
                    if (requestEventMessage.isPost())
                    {
                        result = transfer(requestEventMessage, store, terminal);
                    }
                    break;
                // A balance lookup, unlike the gift card changes, is not checked against any
                // permission before it runs.
                case "balance":
                    if (requestEventMessage.isPost())
                    {
                        result = getBalance(requestEventMessage, store, terminal);
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Takes a new payment for the working order in two locked phases. The request is first
     * verified under the order lock; the lock is then released for the cash drawer limit check and
     * taken again for the rest: creating the Payment, sending it to the payment terminal or host,
     * posting it on approval and building the reply. The reply lists, in this order, the payment
     * info again when split shares remain, the Status, and whatever postProcessPayment queued. A
     * needed zip code, folio or approval code comes back as a prompt status and no payment is
     * kept.
     */
    protected static UIResponseEventMessage process(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal)
            throws Exception
    {
        UIResponseEventMessage result;

        // user is passed to populatePayment and its id is sent to hosts as CREATED_BY; forcedUser
        // is the user the request was forced by, and is null when the request was not forced.
        User user = Manager.getUser();
        User forcedUser = requestEventMessage.getForcedByUser(store);
        // Read once up front; for type 7 payments the kiosk flag decides whether the order is
        // first checked in and out again.
        boolean isKiosk = terminal.isKiosk();
        ResourceBundle resource = ValvaZa.getResourceBundle();

        if (requestEventMessage.getMappable() instanceof NewPaymentInfo)
        {
            NewPaymentInfo paymentInfo = (NewPaymentInfo) requestEventMessage.getMappable();
            Status status;
            // The order is read and verified under the order lock, which the finally below
            // releases before the drawer check; the lock is taken again further down and the order
            // is read afresh there.
            Manager.getOrderManager().getOrderLock().lock();
            try
            {
                CustomerOrder currentOrder = Manager.getOrderManager().getOrder();
                if (currentOrder != null)
                {
                    // verifyPayment decides whether the request may go ahead; when it fails, its
                    // Status, with any message or prompt it holds, is returned as the whole reply.
                    status = paymentInfo.verifyPayment(requestEventMessage, store, terminal, currentOrder, paymentInfo.getCustomer(), false);
                }
                else
                {
                    // With no working order the request fails with an error status; no message is
                    // set here.
                    status = new Status();
                    status.setError(true);
                }
            }
            finally
            {
                Manager.getOrderManager().getOrderLock().unlock();
            }
            if (status.isSuccess())
            {
                // A chosen cash drawer whose limit is reached stops the payment before any Payment
                // object is created; status is passed to isLimitReached so the check can record
                // its reason for the reply.
                if (paymentInfo.getCashDrawer() != null && (!Manager.getOrderManager().getOrderLock().isHeldByCurrentThread())
                        && paymentInfo.getCashDrawer().isLimitReached(store, true, status))
                {
                    result = Application.generateResponseMessage(requestEventMessage, status);
                }
                else
                {
                    // Held for the whole payment: creation, the terminal or host call, the order
                    // write and the reply are all built under this lock, and the finally at the
                    // end of this branch releases it even when something throws.
                    Manager.getOrderManager().getOrderLock().lock();
                    try
                    {
                        // Read again because another thread may have replaced the working order
                        // while the lock was free.
                        CustomerOrder order = Manager.getOrderManager().getOrder();
                        // newPayment links a fresh Payment to the order; if updateOrder stays
                        // false the payment is released near the end instead of being posted.
                        Payment payment = Manager.getOrderManager().newPayment(order);
                        boolean snapback = false;
                        // Collects the mappables returned by postProcessPayment so they can follow
                        // the status in the reply.
                        List<Mappable> responseQueue = new ArrayList<>();
                        // order type -9 is a return, the payment is refunded
                        if (order.getType() == -9)
                        {
                            snapback = true;
                        }
                        // payment type 10 is a credit authorization only
                        boolean incrementalAuth = false;
                        if (paymentInfo.getType() == 10)
                        {
                            incrementalAuth = true;
                        }
                        // The payment is filled from the request before the amounts are
                        // snapshotted on the terminal path, so the comparisons after the device
                        // call are against the requested values.
                        paymentInfo.populatePayment(store, terminal, user, payment);
                        boolean updateOrder = false;
                        // Stays null unless a kiosk type 7 payment had to swap in a checked-out
                        // order; when set, it is the copy of the kiosk order that is restored
                        // after posting.
                        CustomerOrder exchangeInOrder = null;
                        // When this machine's payment terminal handles the payment type, the
                        // device does the work; otherwise the payment goes to the host URL of its
                        // type or, for types that need no URL, is recorded locally.
                        if (terminal.isSupportedByPaymentTerminal(store, paymentInfo.getType()))
                        {
                            // A null client means no driver exists for the configured terminal,
                            // which the else branch below reports.
                            TerminalClient terminalClient = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                            if (terminalClient != null)
                            {
                                // Requested amounts are kept so the amounts the terminal hands
                                // back can be compared: a lower subtotal plus surcharge is a
                                // partial approval, and any other change, such as a tip keyed on
                                // the device, is shown to the user.
                                long subTotalPrev = payment.getSubTotal();
                                long surchargePrev = payment.getSurcharge();
                                long gratuityPrev = payment.getGratuity();
                                long tipPrev = payment.getTip();
                                payment.setPaymentTerminal(terminal.getPaymentTerminal());
                                // TAX is put on the payment only while the terminal call runs; it
                                // is removed after the try and catch, so it goes on approval,
                                // decline and exception alike.
                                payment.setValue("TAX", Long.toString(payment.getTax()));
                                try
                                {
                                    // startSession, the transaction calls and endSession all use
                                    // Manager.getTerminal() rather than the terminal argument.
                                    if (terminalClient.startSession(store, Manager.getTerminal()))
                                    {
                                        boolean processed;
                                        try
                                        {
                                            // The device call follows a fixed precedence: a return
                                            // order refunds, else an authorization payment
                                            // authorizes, else a forced request forces, else a
                                            // plain sale runs.
                                            if (snapback)
                                            {
                                                processed = terminalClient.refund(store, Manager.getTerminal(), payment, new Contact());
                                            }
                                            else
                                            {
                                                if (incrementalAuth)
                                                {
                                                    processed = terminalClient.authorize(store, Manager.getTerminal(), payment, new Contact());
                                                }
                                                else
                                                {
                                                    if (paymentInfo.isForce())
                                                    {
                                                        processed = terminalClient.force(store, Manager.getTerminal(), payment, new Contact());
                                                    }
                                                    else
                                                    {
                                                        processed = terminalClient.sale(store, Manager.getTerminal(), payment, new Contact());
                                                    }
                                                }
                                            }
                                        }
                                        finally
                                        {
                                            // endSession sits in finally so the device session is
                                            // closed even when the transaction call throws; the
                                            // exception then reaches the catch further down.
                                            terminalClient.endSession(store, Manager.getTerminal());
                                        }
                                        // A true return from the driver is not enough: the payment
                                        // must also be marked approved before the order is
                                        // updated.
                                        if (processed && payment.isApproved())
                                        {
                                            // Only subtotal plus surcharge are compared. Example:
                                            // 5000 plus 150 requested and 3000 plus 90 approved
                                            // gives 3090 < 5150, so the partial approval message
                                            // shows the approved amounts; the first amount shown
                                            // is subtotal plus change.
                                            if (payment.getSubTotal() + payment.getSurcharge() < subTotalPrev + surchargePrev)
                                            {
                                                // parseBoolean returns false for a missing
                                                // parameter, so the gratuity line appears only when
                                                // MODULE_GRATUITY is set to true in any letter case.
                                                boolean moduleGratuity = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                                status.setMessage(resource.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" +
                                                        (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + "\n" : "") +
                                                        (moduleGratuity ? resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + "\n" : "") +
                                                        resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip()));
                                            }
                                            else if (payment.getSubTotal() != subTotalPrev || payment.getSurcharge() != surchargePrev || payment.getGratuity() != gratuityPrev || payment.getTip() != tipPrev)
                                            {
                                                // Reached when the total did not drop but some
                                                // amount differs, for example a 300 tip added on the
                                                // device; the message lists the surcharge only when
                                                // it is positive, and gratuity and tip in every
                                                // case.
                                                status.setMessage(resource.getString("APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" +
                                                        (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + "\n\n" : "") +
                                                        resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + "\n" +
                                                        resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip()));
                                            }
                                            else
                                            {
                                                // Nothing changed on the device: a message is set
                                                // only when the payment info asks for the payment to
                                                // be shown; otherwise the status keeps whatever
                                                // verifyPayment left in it.
                                                if (paymentInfo.isShowPayment())
                                                {
                                                    status.setMessage(resource.getString("APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" +
                                                            (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + "\n\n" : "") +
                                                            resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + "\n" +
                                                            resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip()));
                                                }
                                            }
                                            // This is the only place on the terminal path that
                                            // sets updateOrder, so declines, session failures and
                                            // exceptions leave the payment unposted and it is
                                            // released later.
                                            updateOrder = true;
                                        }
                                        else
                                        {
                                            // The terminal's response message becomes the error
                                            // shown to the user.
                                            status.setError(true);
                                            status.setMessage(payment.getResponseMsg());
                                        }
                                    }
                                    else
                                    {
                                        // When no session could be started, the payment is not
                                        // taken and the order is left as it was.
                                        status.setError(true);
                                        status.setMessage("Unable to start payment terminal session.");
                                    }
                                }
                                catch (Exception e)
                                {
                                    // Exceptions from the session or the transaction are logged
                                    // and kept on the status with their message; updateOrder stays
                                    // false, so the payment is not posted.
                                    Log.e(e);
                                    status.setError(true);
                                    status.setMessage(e.getMessage());
                                    status.setException(e);
                                }
                                payment.removeValue("TAX");
                            }
                            else
                            {
                                status.setError(true);
                                status.setMessage("No TerminalClient available.");
                            }
                        }
                        else
                        {
                            try
                            {
                                // authorization only payments use the credit URL
                                String url = PaymentClient.getPaymentTypeUrl(store, incrementalAuth ? 2 : paymentInfo.getType());
                                // An empty or null URL is accepted for types that need no host;
                                // types 2, 10 and 4 need one and fail with a message that names
                                // the payment type.
                                if (url == null || url.length() <= 0)
                                {
                                    if (paymentInfo.getType() != 2 && paymentInfo.getType() != 10 && paymentInfo.getType() != 4)
                                    {
                                        // Type 16 with no URL keeps the approval code typed in;
                                        // off a kiosk, a forced request also gets FORCE as its
                                        // reference number.
                                        if (paymentInfo.getType() == 16)
                                        {
                                            payment.setApproval(paymentInfo.getApproval());
                                            if (!Manager.getTerminal().isKiosk())
                                            {
                                                if (paymentInfo.isForce())
                                                {
                                                    payment.setReferenceNumber("FORCE");
                                                }
                                            }
                                        }
                                        // Recorded without any host call; the order is updated and
                                        // the payment posted further down.
                                        updateOrder = true;
                                    }
                                    else
                                    {
                                        status.setError(true);
                                        status.setMessage("URL required for payment type: " + Payment.getLabel(store, paymentInfo.getType()));
                                    }
                                }
                                else
                                {
                                    // Type 7 payments use CustomerClient, which the assignment
                                    // shows to be a PaymentClient subtype; every other type uses
                                    // PaymentClient.
                                    PaymentClient paymentClient = payment.getType() == 7 ? new CustomerClient() : new PaymentClient();
                                    // Host parameters; TERMINAL_ID is put for every type and the
                                    // branches below add type-specific entries.
                                    Map<String, String> params = new HashMap<>();
                                    params.put("TERMINAL_ID", Long.toString(payment.getTerminal().getId()));
                                    try
                                    {
                                        // proceed gates the host call; it is cleared when a prompt
                                        // must go back to the user or a preparation step fails,
                                        // and its final value decides whether the order is
                                        // updated.
                                        boolean proceed = true;
                                        // A manually keyed credit or authorization payment needs a
                                        // zip code when AVS_ZIP_ONLY_SUPPORT is true; without one
                                        // the status becomes a promptForAvsZipOnly prompt and no
                                        // payment is taken in this round.
                                        if (paymentInfo.isManualEntry())
                                        {
                                            if (paymentInfo.getType() == 2 || incrementalAuth)
                                            {
                                                if (Boolean.parseBoolean(store.getParam("AVS_ZIP_ONLY_SUPPORT")))
                                                {
                                                    if (paymentInfo.getAvsZipOnly() == null)
                                                    {
                                                        status = Application.generatePromptFor("promptForAvsZipOnly", true);
                                                        proceed = false;
                                                    }
                                                    else
                                                    {
                                                        payment.setZipCode(paymentInfo.getAvsZipOnly());
                                                    }
                                                }
                                            }
                                        }
                                        // Type 7 payments need stored store, customer and order
                                        // ids on the host, so the order is made known to the order
                                        // manager and processed before the parameters are built.
                                        if (payment.getType() == 7)
                                        {
                                            try
                                            {
                                                if (isKiosk)
                                                {
                                                    // On a kiosk, an order the order manager does not
                                                    // hold yet is copied, checked in and checked out
                                                    // again, so the payment is attached to the
                                                    // checked-out working order; the copy is restored
                                                    // after posting.
                                                    if (!Manager.getOrderManager().contains(order.getRemoteId()))
                                                    {
                                                        exchangeInOrder = Manager.getOrderManager().cloneOrder(order);
                                                        OrderRest.checkIn(requestEventMessage, store, terminal, order.getRemoteId(), isKiosk, true);
                                                        OrderRest.checkOut(requestEventMessage, store, terminal, order.getRemoteId());
                                                        order = Manager.getOrderManager().getOrder();
                                                        payment.setOrder(order);
                                                    }
                                                }
                                                // A new order is processed first so that
                                                // getOrder(remoteId).getId() below yields its stored
                                                // id.
                                                if (order.isNew())
                                                {
                                                    Manager.getOrderManager().process(true);
                                                }
                                                params.put("STORE_ID", Long.toString(store.getId()));
                                                params.put("CUSTOMER_ID", Long.toString(paymentInfo.getCustomer()));
                                                params.put("ORDER_ID", Long.toString(Manager.getOrderManager().getOrder(order.getRemoteId()).getId()));
                                                params.put("PAYMENT_NAME", payment.getName());
                                                params.put("PAYROLL_TIP", Boolean.valueOf(payment.isPayrollTip()).toString());
                                                params.put("GRATUITY", Long.toString(payment.getGratuity()));
                                                params.put("SURCHARGE", Long.toString(payment.getSurcharge()));
                                                params.put("MANAGER_ID", paymentInfo.isForce() ? Long.toString(forcedUser == null ? user.getId() : forcedUser.getId()) : "-1");
                                                params.put("MANAGER_ID", Long.toString(forcedUser == null ? -1L : forcedUser.getId()));
                                                // PAYMENT_ID is -1 because the payment has not been
                                                // stored yet; PAYMENT_REMOTE_ID identifies it to the
                                                // host instead.
                                                params.put("PAYMENT_ID", "-1");
                                                params.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                                                params.put("CREATED_BY", Long.toString(user.getId()));
                                                params.put("VOID_BY", "-1");
                                            }
                                            catch (Exception e)
                                            {
                                                // A failure while checking the order in or out,
                                                // processing it or building the parameters stops the
                                                // host call with the server communication error
                                                // text.
                                                Log.e(e);
                                                status.setError(true);
                                                status.setMessage(resource.getString("SERVER_COMM_ERROR"));
                                                proceed = false;
                                            }
                                        }
                                        else if (payment.getType() == 15)
                                        {
                                            // Type 15 sends names alongside ids for the payment's
                                            // creator, the signed-in user and the terminal.
                                            params.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                                            params.put("CREATED_BY_USER_NAME", payment.getCreatedBy().getName());
                                            params.put("VOID_BY", Long.toString(user.getId()));
                                            params.put("VOID_BY_USER_NAME", user.getName());
                                            params.put("TERMINAL_NAME", payment.getTerminal().getName());
                                        }
                                        else if (payment.getType() == 12 && (Manager.getRoomChargePaymentHandler() instanceof PaymentHandler || Manager.getRoomChargePaymentHandler() instanceof com.torberix.host.magpie.PaymentHandler
                                                || Manager.getRoomChargePaymentHandler() instanceof com.torberix.host.webrezpro.PaymentHandler))
                                        {
                                            // Room charge payments handled by one of the three
                                            // handler classes named in the condition send order
                                            // details: the area name, which is empty when the
                                            // order has no area, the localized order type label
                                            // and the order name.
                                            params.put("AREA", payment.getOrder().getArea() == null ? "" : payment.getOrder().getArea().getName());
                                            params.put("ORDER_TYPE", CustomerOrder.getLabel(payment.getOrder().getType(), store.getLocale()));
                                            params.put("ORDER_NAME", payment.getOrder().getName());
                                            // A new order has no stored id yet, so ORDER_ID is
                                            // sent only for orders that are not new;
                                            // ORDER_REMOTE_ID is sent in both cases.
                                            if (!payment.getOrder().isNew())
                                            {
                                                params.put("ORDER_ID", Long.toString(payment.getOrder().getId()));
                                            }
                                            params.put("ORDER_REMOTE_ID", payment.getOrder().getRemoteId());
                                            params.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                                            params.put("GRATUITY", Long.toString(payment.getGratuity()));
                                            if (Boolean.parseBoolean(store.getParam("ROOM_CHARGE_SEND_GROUPS")))
                                            {
                                                // Order details grouped by parent group are sent
                                                // only when ROOM_CHARGE_SEND_GROUPS is true.
                                                params.put("GROUPS", PaymentClient.getOrderDetailsByParentGroup(store, (CustomerOrder) payment.getOrder()));
                                            }
                                            // Without a folio in the request, the host is asked
                                            // which folios match; the keys of the returned map are
                                            // folio references.
                                            if (paymentInfo.getFolio() == null)
                                            {
                                                Map folioInfo = paymentClient.folioInfo(url, params, store, payment, status);
                                                // Several folios, or a single one when
                                                // ROOM_NUMBER_CONFIRM_FOLIO is true, go back to the
                                                // user as a promptForFolio prompt; exactly one folio
                                                // without confirmation is used directly; a null or
                                                // empty map stops the payment with whatever
                                                // folioInfo put into status.
                                                if (folioInfo != null && (folioInfo.size() > 1 || Boolean.parseBoolean(store.getParam("ROOM_NUMBER_CONFIRM_FOLIO"))))
                                                {
                                                    // let the user pick the folio
                                                    status = Application.generatePromptFor("promptForFolio", folioInfo);
                                                    proceed = false;
                                                }
                                                else if (folioInfo != null && folioInfo.size() == 1)
                                                {
                                                    // The only key of the one-entry map becomes the
                                                    // reference number the charge is posted to.
                                                    payment.setReferenceNumber((String) folioInfo.keySet().iterator().next());
                                                }
                                                else
                                                {
                                                    proceed = false;
                                                }
                                            }
                                            else
                                            {
                                                // A folio chosen in an earlier prompt round is used
                                                // as the reference number without asking the host
                                                // again.
                                                payment.setReferenceNumber(paymentInfo.getFolio());
                                            }
                                        }
                                        else if (paymentInfo.isForce())
                                        {
                                            // A forced payment without an approval code gets a
                                            // promptForApproval reply; once the code is supplied
                                            // it is stored on the payment before the host call.
                                            if (paymentInfo.getApproval() == null)
                                            {
                                                status = Application.generatePromptFor("promptForApproval", true);
                                                proceed = false;
                                            }
                                            else
                                            {
                                                payment.setApproval(paymentInfo.getApproval());
                                            }
                                        }
                                        if (proceed)
                                        {
                                            // Same precedence as on the terminal path, except that
                                            // forcing is not a separate call: return orders
                                            // refund, authorizations authorize, and every other
                                            // payment, forced or not, goes through sale.
                                            if (snapback)
                                            {
                                                status = paymentClient.refund(url, params, store, payment);
                                            }
                                            else
                                            {
                                                if (incrementalAuth)
                                                {
                                                    status = paymentClient.authorize(url, params, store, payment);
                                                }
                                                else
                                                {
                                                    status = paymentClient.sale(url, params, store, payment);
                                                }
                                            }
                                            // override payment number w/ masked version that came back from host when available
                                            if (paymentInfo.getPaymentCardData() != null)
                                            {
                                                // When card data came with the request, its masked
                                                // number replaces the payment number.
                                                payment.setNumber(paymentInfo.getPaymentCardData().getMaskedNumber());
                                            }
                                            else
                                            {
                                                // Without card data, only types 2, 10 and 4 have
                                                // their number masked locally; other types keep the
                                                // number as given.
                                                if (payment.getType() == 2 || payment.getType() == 10 || payment.getType() == 4)
                                                {
                                                    payment.setNumber(Payment.maskNumber(payment.getNumber()));
                                                }
                                            }
                                            // On this path clearCardHolderData runs after masking
                                            // whether the host call succeeded or not, before the
                                            // payment is either posted or released.
                                            payment.clearCardHolderData();
                                            if (status.isSuccess())
                                            {
                                                // A successful call that the host declined stops the
                                                // order update, but the decline message is still set
                                                // below.
                                                if (!payment.isApproved())
                                                {
                                                    proceed = false;
                                                }
                                                // The host message is shown for declines, and for
                                                // approvals unless DO_NOT_SHOW_APPROVAL is true;
                                                // when the host returned a balance it is appended
                                                // after a blank line with the balance label and the
                                                // formatted amount.
                                                if ((!payment.isApproved()) || (!(Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL")))))
                                                {
                                                    status.setError(!payment.isApproved());
                                                    status.setMessage(payment.getResponseMsg() + (payment.getBalance() == null ? "" : ("\n\n" + resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()))));
                                                }
                                            }
                                            else
                                            {
                                                // A failed host call keeps the status the client
                                                // returned and skips the update.
                                                proceed = false;
                                            }
                                        }
                                        // Prompts, declines and failures all leave proceed false
                                        // here, so the payment is released rather than posted.
                                        updateOrder = proceed;
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(e);
                                        status.setError(true);
                                        // An exception while building parameters or calling the
                                        // host becomes the generic payment error text; the
                                        // exception itself stays on the status.
                                        status.setMessage(resource.getString("PAYMENT_ERROR"));
                                        status.setException(e);
                                        // The failure email is queued only when
                                        // PROCESS_CC_PAYMENT_FAILED_EMAIL is true and the payment
                                        // is credit or an authorization; the host IP is resolved
                                        // for the log and email, and a failed lookup is only
                                        // logged, leaving the IP as N/A.
                                        if (Boolean.parseBoolean(store.getParam("PROCESS_CC_PAYMENT_FAILED_EMAIL")))
                                        {
                                            if (payment.getType() == 2 || incrementalAuth)
                                            {
                                                Log.p("******************************");
                                                Log.p("Process Payment Failure: URL=" + url);
                                                String ip = null;
                                                try
                                                {
                                                    URL uri = new URL(url);
                                                    ip = InetAddress.getByName(uri.getHost()).getHostAddress();
                                                    Log.p("IP=" + ip + ", Port=" + uri.getPort());
                                                }
                                                catch (Exception f)
                                                {
                                                    Log.e(f);
                                                }
                                                Log.p("******************************");
                                                Manager.getEmailManager().addEmail(
                                                        Configuration.getExceptionEmail(),
                                                        "",
                                                        "",
                                                        store.getExtendedName() + ": Process Payment failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")",
                                                        "URL=" + url + ", IP=" + (ip == null ? "N/A" : ip),
                                                        Configuration.getSystemEmail());
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // Catches errors raised outside the host call itself, such as from
                                // getPaymentTypeUrl.
                                status.setError(true);
                                status.setMessage(e.getMessage());
                                status.setException(e);
                            }
                        }
                        if (updateOrder)
                        {
                            // The orderSafe write lock for this order's remote id is taken inside
                            // the order lock and released in the finally below, covering the order
                            // rewrite, the posting and the kiosk restore.
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try
                            {
                                // An order the order manager does not hold is sent as the working
                                // order when it is a future order, and the payment is moved onto
                                // the order that comes back.
                                if (!Manager.getOrderManager().contains(order.getRemoteId()))
                                {
                                    if (order.isFutureOrder())
                                    {
                                        order = Manager.sendWorkingOrder();
                                        payment.setOrder(order);
                                    }
                                }
                                else
                                {
                                    // A held order with a rounding selection is written out again
                                    // before the payment is posted, and the written order is
                                    // mirrored to the backup manager.
                                    if (order.hasRoundingSelection())
                                    {
                                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store,
                                                terminal,
                                                user,
                                                order,
                                                Manager.getOrderBackupManager(),
                                                false,
                                                true,
                                                true));
                                        Manager.getOrderBackupManager().setOrder(order);
                                    }
                                }
                                // postProcessPayment posts the payment and returns the mappables
                                // to send after the status; missing split values default to a
                                // split of 1 out of 1.
                                responseQueue.addAll(Payment.postProcessPayment(requestEventMessage,
                                        store,
                                        terminal,
                                        user,
                                        payment,
                                        Manager.getOrderBackupManager(),
                                        true,
                                        paymentInfo.getSplitTotal() == null ? 1 : paymentInfo.getSplitTotal(),
                                        paymentInfo.getSplit() == null ? 1 : paymentInfo.getSplit(),
                                        0,
                                        status));
                                // Only the kiosk type 7 path sets exchangeInOrder, so other
                                // payments skip this restore.
                                if (exchangeInOrder != null)
                                {
                                    // restore the kiosk order that was replaced by the bill payment
                                    order = Manager.getOrderManager().setOrder(exchangeInOrder);
                                    // A second copy of the restored order, emptied of its
                                    // selections, is what the backup manager receives and is then
                                    // released; the restored working order keeps its selections.
                                    exchangeInOrder = Manager.getOrderManager().cloneOrder(order);
                                    for (MainSelection selection : exchangeInOrder.getSelections())
                                    {
                                        selection.release();
                                    }
                                    exchangeInOrder.removeAllSelections();
                                    Manager.getOrderBackupManager().setOrder(exchangeInOrder);
                                    exchangeInOrder.release();
                                    // After the merge the order is written through OrderRest and
                                    // closed when autoClose allows, and the status carries the
                                    // resulting order.
                                    Manager.mergeCurrentOrderIfNeeded(order.getRemoteId());
                                    order = Manager.getOrderManager().getOrder();
                                    OrderRest.writeOrder(requestEventMessage, store, terminal, order.getRemoteId(), status);
                                    order = Manager.getOrderManager().getOrder();
                                    if (order.autoClose(store))
                                    {
                                        CustomerOrder.processCloseOrder(requestEventMessage, store, terminal, user, Manager.getOrderBackupManager(), 0, status);
                                    }
                                    status.setStatus(new Order(store, (CustomerOrder) Manager.getOrderManager().getOrder(order.getRemoteId()), Manager.getOrderBackupManager()));
                                }
                            }
                            finally
                            {
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                        }
                        else
                        {
                            // The payment that was not posted is released here.
                            payment.release();
                        }
                        List<Mappable> mappables = new ArrayList<>();
                        if (status.isSuccess())
                        {
                            // For a split bill with shares left, the payment info goes back with
                            // split lowered by one; for example split 3 of splitTotal 3 returns
                            // split 2 for the next share. A split of 1 or missing split values add
                            // nothing.
                            if ((paymentInfo.getSplit() != null) && (paymentInfo.getSplitTotal() != null) && (paymentInfo.getSplit() > 1))
                            {
                                paymentInfo.setSplit(paymentInfo.getSplit() - 1);
                                mappables.add(paymentInfo);
                            }
                        }
                        // The status follows the optional payment info and precedes the queued
                        // mappables.
                        mappables.add(status);
                        mappables.addAll(responseQueue);
                        result = Application.generateResponseMessage(requestEventMessage, mappables);
                    }
                    finally
                    {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                }
            }
            else
            {
                // A failed verification answers with verifyPayment's status and creates no
                // payment.
                result = Application.generateResponseMessage(requestEventMessage, status);
            }
        }
        else
        {
            // A request body that is not a NewPaymentInfo is rejected.
            result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }

        return result;
    }

    /**
     * Adjusts the amounts of a payment of the working order.
     *
     * @param requestEventMessage the request holding the payment info
     * @param store store configs
     * @param terminal terminal config
     * @return status response message, with a receipt when one has to be
     * printed
     * @throws Exception if the request cannot be handled
     */
    private static UIResponseEventMessage adjust(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal)
            throws Exception
    {
        UIResponseEventMessage result;

        User user = Manager.getUser();
        ResourceBundle resource = ValvaZa.getResourceBundle();

        if (requestEventMessage.getMappable() instanceof PaymentInfo)
        {
            PaymentInfo paymentInfo = (PaymentInfo) requestEventMessage.getMappable();
            // Starts as a success; a voided payment or unchanged amounts return it with no
            // message.
            Status status = new Status();
            // Set only when a type 10 authorization is finalized on a terminal that is missing or
            // cannot print; it then follows the status in the reply.
            PaymentPrint print = null;
            Manager.getOrderManager().getOrderLock().lock();
            try
            {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // The payment is looked up by remote id on the working order; a missing order or
                // payment throws and ends in the outer catch.
                Payment payment = (Payment) order.getPayment(paymentInfo.getRemoteId());
                long adjSubTotal = paymentInfo.getSubTotal();
                // The surcharge computed for the requested subtotal is sent to the host or
                // terminal only for type 10; other types send their current surcharge, except on
                // the no-host local branch, which stores this value for any type.
                long adjSurcharge = Payment.calculateSurcharge(store, adjSubTotal);
                long adjGratuity = paymentInfo.getGratuity();
                long adjTip = paymentInfo.getTip();
                // Voided payments are left untouched and the reply is a plain success.
                if (!payment.isVoid())
                {
                    // the subtotal only counts as changed when given and different, or for authorization only payments
                    boolean subTotalUnchanged = (adjSubTotal == 0) || ((payment.getSubTotal() == adjSubTotal) && (payment.getType() != 10));
                    // A zero subtotal means none was given. Example: a type 2 payment stored at
                    // 5000 with a request of 5000 and tip 0 to 300 is a tip-only change; a type 10
                    // payment counts as a subtotal change whenever a non-zero subtotal is sent,
                    // even an equal one.
                    if (!subTotalUnchanged || (payment.getGratuity() != adjGratuity) || (payment.getTip() != adjTip))
                    {
                        // Chooses between the tip adjust and the general adjust error texts used
                        // below.
                        boolean tipAdjust = (payment.getGratuity() != adjGratuity) || (payment.getTip() != adjTip);
                        try
                        {
                            // Previous amounts are kept for the petty cash difference and the
                            // incremental authorization check that follow a successful adjustment.
                            long prevSubTotal = payment.getSubTotal();
                            long prevSurcharge = payment.getSurcharge();
                            long prevGratuity = payment.getGratuity();
                            long prevTip = payment.getTip();
                            boolean adjusted;
                            // Payments without a payment terminal are adjusted through the host
                            // URL of their type, type 10 using the type 2 URL.
                            if (payment.getPaymentTerminal() == null)
                            {
                                String url = PaymentClient.getPaymentTypeUrl(store, payment.getType() == 10 ? 2 : payment.getType());
                                if ((url != null) && (url.length() > 0))
                                {
                                    PaymentClient paymentClient = payment.getType() == 7 ? new CustomerClient() : new PaymentClient();
                                    // A Hashtable rejects null keys and values, so a null from any
                                    // getter below throws and ends in the inner catch with the
                                    // adjust error.
                                    Hashtable<String, String> params = new Hashtable<>();
                                    params.put("TERMINAL_ID", Long.toString(payment.getTerminal().getId()));
                                    // Type 7 needs store, order and payment ids on the host;
                                    // CUSTOMER_ID and MANAGER_ID go as -1.
                                    if (payment.getType() == 7)
                                    {
                                        params.put("STORE_ID", Long.toString(store.getId()));
                                        params.put("CUSTOMER_ID", "-1");
                                        params.put("ORDER_ID", Long.toString(order.getId()));
                                        params.put("PAYMENT_NAME", payment.getName());
                                        params.put("PAYROLL_TIP", Boolean.valueOf(payment.isPayrollTip()).toString());
                                        params.put("GRATUITY", Long.toString(payment.getGratuity()));
                                        params.put("SURCHARGE", Long.toString(payment.getSurcharge()));
                                        params.put("MANAGER_ID", "-1");
                                        params.put("PAYMENT_ID", Long.toString(payment.getId()));
                                        params.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                                        params.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                                        params.put("VOID_BY", "-1");
                                    }
                                    // Change is passed through as stored; only subtotal, gratuity,
                                    // tip and, for type 10, surcharge are adjusted.
                                    status = paymentClient.adjust(url, params, store, payment, adjSubTotal, payment.getType() == 10 ? adjSurcharge : payment.getSurcharge(), payment.getChange(), adjGratuity, adjTip);
                                    // The adjustment counts only when the host call returned no
                                    // error and left the payment approved.
                                    if (!status.isError() && payment.isApproved())
                                    {
                                        adjusted = true;
                                    }
                                    else
                                    {
                                        // A failed type 10 adjustment is reported as a failed
                                        // finalization and other types get the tip or general
                                        // adjust error; the host message follows on a new line
                                        // when it is not empty.
                                        if (payment.getType() == 10)
                                        {
                                            status.setError(true);
                                            status.setMessage(resource.getString("FINALIZE_ERROR") + (payment.getResponseMsg() == null || payment.getResponseMsg().length() <= 0 ? "" : "\n" + payment.getResponseMsg()));
                                        }
                                        else
                                        {
                                            status.setError(true);
                                            status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + (payment.getResponseMsg() == null || payment.getResponseMsg().length() <= 0 ? "" : "\n" + payment.getResponseMsg()));
                                        }
                                        adjusted = false;
                                    }
                                }
                                else
                                {
                                    // No URL: credit, gift and type 7 payments cannot be adjusted
                                    // and report which URL is missing; other types take the new
                                    // amounts locally.
                                    if (Configuration.isRealCredit(store, payment.getType()))
                                    {
                                        status.setError(true);
                                        status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + " " + resource.getString("CREDIT_URL_MISSING"));
                                        adjusted = false;
                                    }
                                    else
                                    {
                                        if (payment.getType() == 4)
                                        {
                                            status.setError(true);
                                            status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + " " + resource.getString("GIFT_URL_MISSING"));
                                            adjusted = false;
                                        }
                                        else
                                        {
                                            if (payment.getType() == 7)
                                            {
                                                status.setError(true);
                                                status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + " " + resource.getString("BILL_URL_MISSING"));
                                                adjusted = false;
                                            }
                                            else
                                            {
                                                // no host involved, take the amounts as they are
                                                payment.setSubTotal(adjSubTotal);
                                                payment.setSurcharge(adjSurcharge);
                                                payment.setGratuity(adjGratuity);
                                                payment.setTip(adjTip);
                                                adjusted = true;
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Terminal path: the driver is the one for the payment's own
                                // terminal, not the terminal of this machine.
                                Contact contact = new Contact();
                                TerminalClient terminalClient = Manager.getTerminalClient(store, payment.getPaymentTerminal());
                                if (terminalClient != null)
                                {
                                    // Cleared when the request has to be forwarded to the machine
                                    // that owns the payment terminal.
                                    boolean direct = true;
                                    if (terminalClient instanceof com.valvaza.terminal.pax.TerminalClient)
                                    {
                                        // The INCREMENTAL_AUTH value travels with the payment to
                                        // the driver and is removed again after a successful
                                        // incremental type 10 adjustment.
                                        if (paymentInfo.isIncrementalAuth())
                                        {
                                            payment.setValue("INCREMENTAL_AUTH", "true");
                                        }
                                        if (payment.getPaymentTerminal().getIp().equals("127.0.0.1") || payment.getPaymentTerminal().getIp().equals("USB"))
                                        {
                                            // the payment terminal is attached to another machine, forward the request to it
                                            direct = false;
                                            // store.getTerminal finds the machine that owns this
                                            // payment terminal; when none is found the adjustment
                                            // fails with a not-found message.
                                            Terminal machine = store.getTerminal((com.valvaza.touchscreen.PaymentTerminal) payment.getPaymentTerminal());
                                            if (machine != null)
                                            {
                                                // The forwarded Payment carries only identifiers,
                                                // JSON data and the target amounts, with the same
                                                // type 10 surcharge rule as the direct call.
                                                Payment remote = new Payment(null);
                                                remote.setType(payment.getType());
                                                remote.setReferenceNumber(payment.getReferenceNumber());
                                                remote.setRemoteId(payment.getRemoteId());
                                                remote.setSubTotal(adjSubTotal);
                                                remote.setSurcharge(payment.getType() == 10 ? adjSurcharge : payment.getSurcharge());
                                                remote.setGratuity(adjGratuity);
                                                remote.setTip(adjTip);
                                                remote.setChange(payment.getChange());
                                                remote.setJsonData(payment.getJsonData());
                                                String url = StoreClient.getUrl(machine.getNetworkName());
                                                // Posted to /paymentTerminal/{id}/adjust on the
                                                // owning machine; the source id and host address
                                                // identify this machine as the sender.
                                                RequestEventMessage reqEventMsg = new RequestEventMessage("POST", (url + "/paymentTerminal/" + payment.getPaymentTerminal().getId() + "/adjust"), remote);
                                                reqEventMsg.setSourceId(terminal.getId());
                                                reqEventMsg.setHostAddress(terminal.getNetworkName());
                                                reqEventMsg.setDate(new Date());
                                                // A message without its own timeout waits up to
                                                // PAYMENT_TRANSACTION_TIMEOUT, 30000 ms by default.
                                                if (reqEventMsg.getTimeout() == 0)
                                                {
                                                    reqEventMsg.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                                                }
                                                // Blocks until the remote machine replies or the
                                                // wait ends; a null reply, or one that holds no
                                                // Payment, counts as a failure.
                                                ResponseEventMessage resEventMsg = machine.sendMessageAndWait(reqEventMsg);
                                                if (resEventMsg != null && resEventMsg.getMappable() instanceof Payment)
                                                {
                                                    remote = (Payment) resEventMsg.getMappable();
                                                    if ((remote.getResponseCode() == null) || (!remote.getResponseCode().equals("0")))
                                                    {
                                                        payment.setResponseCode(remote.getReferenceNumber());
                                                        payment.setResponseMsg(remote.getResponseMsg());
                                                    }
                                                    else
                                                    {
                                                        // On response code 0 the amounts the remote terminal
                                                        // approved replace the local ones, so a partial
                                                        // approval is still detected below.
                                                        payment.setResponseCode(remote.getResponseCode());
                                                        payment.setReferenceNumber(remote.getReferenceNumber());
                                                        payment.setApproval(remote.getApproval());
                                                        payment.setSubTotal(remote.getSubTotal());
                                                        payment.setSurcharge(remote.getSurcharge());
                                                        payment.setChange(remote.getChange());
                                                        payment.setGratuity(remote.getGratuity());
                                                        payment.setTip(remote.getTip());
                                                    }
                                                }
                                                else
                                                {
                                                    // Response code 1 marks the failure so the check
                                                    // below reports it.
                                                    payment.setResponseCode("1");
                                                    payment.setResponseMsg("Unable to adjust.");
                                                }
                                            }
                                            else
                                            {
                                                payment.setResponseCode("1");
                                                payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                                            }
                                        }
                                    }
                                    if (direct)
                                    {
                                        try
                                        {
                                            // The session is opened on the payment's terminal,
                                            // matching the driver looked up from the payment.
                                            if (terminalClient.startSession(store, payment.getTerminal()))
                                            {
                                                try
                                                {
                                                    // A false return that still carries response code 0
                                                    // is changed to 1 so that it is not read as a
                                                    // success below.
                                                    if (!terminalClient.adjust(store, payment.getTerminal(), payment, contact, adjSubTotal, payment.getType() == 10 ? adjSurcharge : payment.getSurcharge(), payment.getChange(), adjGratuity, adjTip))
                                                    {
                                                        if (payment.getResponseCode() != null)
                                                        {
                                                            if (payment.getResponseCode().equals("0"))
                                                            {
                                                                payment.setResponseCode("1");
                                                            }
                                                        }
                                                    }
                                                }
                                                finally
                                                {
                                                    terminalClient.endSession(store, payment.getTerminal());
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            // An exception becomes response code 1 with the
                                            // exception message as the reply text.
                                            Log.e(e);
                                            payment.setResponseCode("1");
                                            payment.setResponseMsg(e.getMessage());
                                        }
                                    }
                                }
                                else
                                {
                                    payment.setResponseCode("1");
                                    payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                                }
                                // Response code 0 is the only success on the terminal path.
                                if (payment.getResponseCode().equals("0"))
                                {
                                    // Any approved amount below the requested one means a partial
                                    // approval; for example a tip of 800 requested and 500
                                    // returned shows the partial message with the approved
                                    // amounts, and the adjustment still counts.
                                    if (!((payment.getSubTotal() >= adjSubTotal) && (payment.getSurcharge() >= adjSurcharge) && (payment.getGratuity() >= adjGratuity) && (payment.getTip() >= adjTip)))
                                    {
                                        boolean moduleGratuity = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                        status.setMessage(resource.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal()) + "\n\n" +
                                                (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + " " : "") +
                                                (moduleGratuity ? resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + " " : "") +
                                                resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip()));
                                    }
                                    adjusted = true;
                                }
                                else
                                {
                                    status.setError(true);
                                    status.setMessage(payment.getResponseMsg());
                                    adjusted = false;
                                }
                            }
                            if (adjusted)
                            {
                                // Tip and gratuity differences go through petty cash only when
                                // both MODULE_CASH_IN_OUT and TIP_AND_GRATUITY_THROUGH_PETTY_CASH
                                // are true.
                                if (Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")))
                                {
                                    if (Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH")))
                                    {
                                        // Difference between new and old tip plus gratuity.
                                        // Example: old tip 200, new tip 500, gratuity unchanged
                                        // gives 300, which becomes -300 for a sale and stays 300
                                        // for a return order.
                                        long tipsAndGratuities = payment.getTip() + payment.getGratuity() - (prevTip + prevGratuity);
                                        if (tipsAndGratuities != 0)
                                        {
                                            // order type -9 is a return
                                            if (payment.getOrder().getType() != -9)
                                            {
                                                tipsAndGratuities = -tipsAndGratuities;
                                            }
                                            // adjust curr cash in/out for the tip/grat differences
                                            CashDrawer curr = (CashDrawer) payment.getCashDrawer();
                                            // Without a drawer on the payment, the store call
                                            // picks one and returns it, and that returned drawer
                                            // is the one opened below.
                                            if (curr == null)
                                            {
                                                curr = store.handleTipAndGratuityThroughPettyCash(user, terminal, tipsAndGratuities);
                                            }
                                            else
                                            {
                                                store.handleTipAndGratuityThroughPettyCash(user, terminal, curr, tipsAndGratuities);
                                            }
                                            // The drawer is opened only when
                                            // TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER is
                                            // true and a drawer was found.
                                            if ((curr != null) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER")))
                                            {
                                                // open the drawer
                                                curr.openDrawer(terminal);
                                            }
                                        }
                                    }
                                }
                                if ((payment.getType() == 2) || (payment.getType() == 10))
                                {
                                    if (Manager.getCreditPaymentHandler() != null)
                                    {
                                        // Applies only to types 2 and 10 with a credit handler
                                        // that supports incremental authorization; a subtotal
                                        // moving from 5000 to 5500 qualifies, while a tip-only
                                        // change does not because tip is not in the sum.
                                        if (Manager.getCreditPaymentHandler().supportsIncrementalAuth() && (payment.getSubTotal() + payment.getSurcharge()) > (prevSubTotal + prevSurcharge))
                                        {
                                            // the amount grew, mark for incremental authorization
                                            payment.setCardEntryMode(1);
                                        }
                                    }
                                }
                                // An incremental type 10 adjustment stays type 10 with its marker
                                // removed; otherwise the authorization is finalized below.
                                if (payment.getType() == 10)
                                {
                                    if (paymentInfo.isIncrementalAuth())
                                    {
                                        payment.removeValue("INCREMENTAL_AUTH");
                                    }
                                    else
                                    {
                                        // the authorization is finalized, it becomes a credit payment
                                        payment.setType(2);
                                        // Activity 20 is fired for the finalized payment; a
                                        // receipt is built here only when its terminal is missing
                                        // or cannot print.
                                        Manager.fireActivity(new ActivityEvent(20, payment));
                                        if (payment.getPaymentTerminal() == null || !payment.getPaymentTerminal().supportsPrint())
                                        {
                                            print = new PaymentPrint(store, terminal, payment, false);
                                        }
                                    }
                                }
                                // Activities 22 and 23 fire whenever tip or gratuity is non-zero
                                // after the adjustment, not only when that amount changed.
                                if (payment.getTip() != 0)
                                {
                                    Manager.fireActivity(new ActivityEvent(22, payment));
                                }
                                if (payment.getGratuity() != 0)
                                {
                                    Manager.fireActivity(new ActivityEvent(23, payment));
                                }
                                // write the order out; a payment that could not be written
                                // leaves the order as it was and is reported
                                CustomerOrder writtenOrder = Payment.writePayment(payment, true);
                                if (writtenOrder == null)
                                {
                                    status.setError(true);
                                    status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR"));
                                }
                                else
                                {
                                    // setOrder returns the order the manager keeps, which is then
                                    // mirrored to the backup manager and sent back in the status.
                                    CustomerOrder updatedOrder = Manager.getOrderManager().setOrder(writtenOrder);
                                    Manager.getOrderBackupManager().setOrder(updatedOrder);
                                    status.setStatus(new Order(store, updatedOrder, Manager.getOrderBackupManager()));
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Errors anywhere in the adjustment give the tip or general adjust
                            // error text.
                            status.setError(true);
                            status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR"));
                            Log.e(e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Catches failures outside the adjustment block, such as a missing order or
                // payment during lookup.
                Log.e(e);
                status.setError(true);
                status.setMessage(resource.getString("VOID_ERROR"));
            }
            finally
            {
                // The lock is released before the reply is built.
                Manager.getOrderManager().getOrderLock().unlock();
            }
            if (print != null)
            {
                List<Mappable> mappables = new ArrayList<>();
                mappables.add(status);
                mappables.add(print);
                result = Application.generateResponseMessage(requestEventMessage, mappables);
            }
            else
            {
                result = Application.generateResponseMessage(requestEventMessage, status);
            }
        }
        else
        {
            result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }

        return result;
    }

    /**
     * Delegates to the full cancel with fallbackToVoidOnDecline set to true.
     */
    protected static UIResponseEventMessage cancel(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal)
            throws Exception
    {
        return cancel(requestEventMessage, store, terminal, true);
    }

    /**
     * Voids a payment of the working order.
     *
     * @param requestEventMessage the request holding the payment info
     * @param store store configs
     * @param terminal terminal config
     * @return status response message, with a receipt when one has to be
     * printed
     * @throws Exception if the request cannot be handled
     */
    protected static UIResponseEventMessage cancel(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal,
            boolean fallbackToVoidOnDecline)
            throws Exception
    {
        UIResponseEventMessage result;

        // The void is recorded against forcedUser when the request was forced, otherwise against
        // the signed-in user.
        User user = Manager.getUser();
        User forcedUser = requestEventMessage.getForcedByUser(store);
        ResourceBundle resource = ValvaZa.getResourceBundle();

        if (requestEventMessage.getMappable() instanceof PaymentInfo)
        {
            PaymentInfo paymentInfo = (PaymentInfo) requestEventMessage.getMappable();
            Status status = new Status();
            PaymentPrint print = null;
            // Held for the whole void, including the order write, and released in the finally at
            // the end.
            Manager.getOrderManager().getOrderLock().lock();
            try
            {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // As in adjust, a missing order or payment throws and ends in the catch with the
                // void error message.
                Payment payment = (Payment) order.getPayment(paymentInfo.getRemoteId());
                int type = payment.getType();
                // VOID is always in the list and the payment type adds a second permission, for
                // example type 2 adds VOID_CREDIT; a type not listed below adds nothing, leaving
                // VOID alone.
                ArrayList<String> permissions = new ArrayList<>();
                permissions.add("VOID");
                if (type == 7)
                {
                    permissions.add("VOID_BILL");
                }
                else
                {
                    if (type == 1)
                    {
                        permissions.add("VOID_CASH");
                    }
                    else
                    {
                        if (type == 6)
                        {
                            permissions.add("VOID_CHECK");
                        }
                        else
                        {
                            if (type == 5)
                            {
                                permissions.add("VOID_COUPON");
                            }
                            else
                            {
                                if (type == 2)
                                {
                                    permissions.add("VOID_CREDIT");
                                }
                                else
                                {
                                    if (type == 8)
                                    {
                                        permissions.add("VOID_EXT_CREDIT");
                                    }
                                    else
                                    {
                                        if (type == 10)
                                        {
                                            permissions.add("VOID_CREDIT_AUTH_ONLY");
                                        }
                                        else
                                        {
                                            if (type == 3)
                                            {
                                                permissions.add("VOID_DEBIT");
                                            }
                                            else
                                            {
                                                if (type == 9)
                                                {
                                                    permissions.add("VOID_EXT_DEBIT");
                                                }
                                                else
                                                {
                                                    if (type == 4)
                                                    {
                                                        permissions.add("VOID_GIFT");
                                                    }
                                                    else
                                                    {
                                                        if (type == 11)
                                                        {
                                                            permissions.add("VOID_EXT_GIFT");
                                                        }
                                                        else
                                                        {
                                                            if (type == 12)
                                                            {
                                                                permissions.add("VOID_ROOM_CHARGE");
                                                            }
                                                            else if (type == 14)
                                                            {
                                                                permissions.add("VOID_ONLINE_CREDIT");
                                                            }
                                                            else if (type == 15)
                                                            {
                                                                permissions.add("VOID_PLAY_CARD");
                                                            }
                                                            else if (type == 16)
                                                            {
                                                                permissions.add("VOID_NOSHER");
                                                            }
                                                            else if (type == 13)
                                                            {
                                                                permissions.add("VOID_OTHER");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // isGranted checks the list against the request and fills status when it refuses;
                // the refusal is returned as the reply.
                if (requestEventMessage.isGranted(store, permissions, status))
                {
                    // Starts true, so a payment with no payment terminal and no URL that is not
                    // credit, gift, type 7 or a processor-backed type 14 is voided locally with no
                    // outside call.
                    boolean updateOrder = true;
                    Contact contact = new Contact();
                    if (payment.getPaymentTerminal() != null)
                    {
                        TerminalClient terminalClient = Manager.getTerminalClient(store, payment.getPaymentTerminal());
                        if (terminalClient != null)
                        {
                            boolean direct = true;
                            if ((terminalClient instanceof com.valvaza.terminal.pax.TerminalClient) && (payment.getPaymentTerminal().getIp().equals("127.0.0.1") || payment.getPaymentTerminal().getIp().equals("USB")))
                            {
                                // the payment terminal is attached to another machine, forward the request to it
                                direct = false;
                                Terminal machine = store.getTerminal((com.valvaza.touchscreen.PaymentTerminal) payment.getPaymentTerminal());
                                if (machine != null)
                                {
                                    // The remote void carries the payment's current amounts and
                                    // identifiers; on response code 0 the reply's values replace
                                    // the local ones.
                                    Payment remote = new Payment(null);
                                    remote.setType(payment.getType());
                                    remote.setReferenceNumber(payment.getReferenceNumber());
                                    remote.setRemoteId(payment.getRemoteId());
                                    remote.setSubTotal(payment.getSubTotal());
                                    remote.setSurcharge(payment.getSurcharge());
                                    remote.setGratuity(payment.getGratuity());
                                    remote.setTip(payment.getTip());
                                    remote.setChange(payment.getChange());
                                    String url = StoreClient.getUrl(machine.getNetworkName());
                                    // Sent to the /cancel endpoint of the machine that owns the
                                    // payment terminal, with the same timeout default as adjust.
                                    RequestEventMessage reqEventMsg = new RequestEventMessage("POST", (url + "/paymentTerminal/" + payment.getPaymentTerminal().getId() + "/cancel"), remote);
                                    reqEventMsg.setSourceId(terminal.getId());
                                    reqEventMsg.setHostAddress(terminal.getNetworkName());
                                    reqEventMsg.setDate(new Date());
                                    if (reqEventMsg.getTimeout() == 0)
                                    {
                                        reqEventMsg.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                                    }
                                    ResponseEventMessage resEventMsg = machine.sendMessageAndWait(reqEventMsg);
                                    if (resEventMsg != null && resEventMsg.getMappable() instanceof Payment)
                                    {
                                        remote = (Payment) resEventMsg.getMappable();
                                        if ((remote.getResponseCode() == null) || (!remote.getResponseCode().equals("0")))
                                        {
                                            payment.setResponseCode(remote.getReferenceNumber());
                                            payment.setResponseMsg(remote.getResponseMsg());
                                        }
                                        else
                                        {
                                            payment.setResponseCode(remote.getResponseCode());
                                            payment.setReferenceNumber(remote.getReferenceNumber());
                                            payment.setApproval(remote.getApproval());
                                            payment.setSubTotal(remote.getSubTotal());
                                            payment.setSurcharge(remote.getSurcharge());
                                            payment.setChange(remote.getChange());
                                            payment.setGratuity(remote.getGratuity());
                                            payment.setTip(remote.getTip());
                                        }
                                    }
                                    else
                                    {
                                        payment.setResponseCode("1");
                                        payment.setResponseMsg("Unable to void.");
                                    }
                                }
                                else
                                {
                                    payment.setResponseCode("1");
                                    payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                                }
                            }
                            if (direct)
                            {
                                try
                                {
                                    // A session that does not start is a failed void with code 1.
                                    if (terminalClient.startSession(store, payment.getTerminal()))
                                    {
                                        try
                                        {
                                            // A false return that still carries code 0 is changed
                                            // to code 1 so it fails the check below.
                                            if (!terminalClient.cancel(store, payment.getTerminal(), payment, contact))
                                            {
                                                if (payment.getResponseCode() != null)
                                                {
                                                    if (payment.getResponseCode().equals("0"))
                                                    {
                                                        payment.setResponseCode("1");
                                                    }
                                                }
                                            }
                                        }
                                        finally
                                        {
                                            terminalClient.endSession(store, payment.getTerminal());
                                        }
                                    }
                                    else
                                    {
                                        payment.setResponseCode("1");
                                        payment.setResponseMsg("Unable to void.");
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e(e);
                                    payment.setResponseCode("1");
                                    payment.setResponseMsg(e.getMessage());
                                }
                            }
                        }
                        else
                        {
                            payment.setResponseCode("1");
                            payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                        }
                        // Any code but 0 leaves the payment as it is and reports the terminal's
                        // message.
                        if (!payment.getResponseCode().equals("0"))
                        {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                            updateOrder = false;
                        }
                    }
                    else
                    {
                        // Without a payment terminal the host URL of the payment type is used,
                        // type 10 going to the type 2 URL.
                        String url = PaymentClient.getPaymentTypeUrl(store, payment.getType() == 10 ? 2 : payment.getType());
                        if ((url != null) && (url.length() > 0))
                        {
                            PaymentClient paymentClient = payment.getType() == 7 ? new CustomerClient() : new PaymentClient();
                            Map<String, String> params = new HashMap<>();
                            params.put("TERMINAL_ID", Long.toString(payment.getTerminal().getId()));
                            // Type 7 needs store, order and payment ids, with VOID_BY naming the
                            // forcing user when there is one, else the signed-in user.
                            if (payment.getType() == 7)
                            {
                                params.put("STORE_ID", Long.toString(store.getId()));
                                params.put("CUSTOMER_ID", "-1");
                                params.put("ORDER_ID", Long.toString(order.getId()));
                                params.put("PAYMENT_NAME", payment.getName());
                                params.put("PAYROLL_TIP", Boolean.valueOf(payment.isPayrollTip()).toString());
                                params.put("GRATUITY", Long.toString(payment.getGratuity()));
                                params.put("SURCHARGE", Long.toString(payment.getSurcharge()));
                                params.put("MANAGER_ID", "-1");
                                params.put("PAYMENT_ID", Long.toString(payment.getId()));
                                params.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                                params.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                                params.put("VOID_BY", Long.toString(forcedUser == null ? user.getId() : forcedUser.getId()));
                            }
                            else if (payment.getType() == 15)
                            {
                                // Type 15 also sends the creator's and voiding user's names and
                                // the terminal name.
                                params.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                                params.put("CREATED_BY_USER_NAME", payment.getCreatedBy().getName());
                                params.put("VOID_BY", Long.toString(forcedUser == null ? user.getId() : forcedUser.getId()));
                                params.put("VOID_BY_USER_NAME", forcedUser == null ? user.getName() : forcedUser.getName());
                                params.put("TERMINAL_NAME", payment.getTerminal().getName());
                            }
                            else
                            {
                                if (payment.getType() == 12)
                                {
                                    // Only the one room charge handler class tested here gets the
                                    // remote id and gratuity.
                                    if (Manager.getRoomChargePaymentHandler() instanceof com.torberix.host.magpie.PaymentHandler)
                                    {
                                        params.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                                        params.put("GRATUITY", Long.toString(payment.getGratuity()));
                                    }
                                }
                            }

                            status = paymentClient.cancel(url, params, store, payment);
                            // The void counts only when the call returned no error and the payment
                            // is still marked approved afterwards.
                            if (status.isError() || !payment.isApproved())
                            {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                                updateOrder = false;
                            }
                        }
                        else
                        {
                            // No URL: credit, gift and type 7 payments cannot be voided; type 14
                            // is voided with the online processor named in
                            // ONLINE_ORDERS_PAYMENT_PROCESSOR; other types are voided locally.
                            if (Configuration.isRealCredit(store, payment.getType()))
                            {
                                status.setError(true);
                                status.setMessage(resource.getString("VOID_ERROR") + " " + resource.getString("CREDIT_URL_MISSING"));
                                updateOrder = false;
                            }
                            else
                            {
                                if (payment.getType() == 4)
                                {
                                    status.setError(true);
                                    status.setMessage(resource.getString("VOID_ERROR") + " " + resource.getString("GIFT_URL_MISSING"));
                                    updateOrder = false;
                                }
                                else
                                {
                                    if (payment.getType() != 7)
                                    {
                                        // The processor name must equal AUTHORIZE.NET or STRIPE
                                        // exactly; any other value voids the type 14 payment
                                        // locally with no processor call.
                                        if (payment.getType() == 14 && "AUTHORIZE.NET".equals(store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR")))
                                        {
                                            cancelAuthorizeNetPayment(store, payment, status);
                                            updateOrder = !status.isError();
                                        }
                                        else if (payment.getType() == 14 && "STRIPE".equals(store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR")))
                                        {
                                            cancelStripePayment(store, payment, status);
                                            updateOrder = !status.isError();
                                        }
                                    }
                                    else
                                    {
                                        status.setError(true);
                                        status.setMessage(resource.getString("VOID_ERROR") + " " + resource.getString("BILL_URL_MISSING"));
                                        updateOrder = false;
                                    }
                                }
                            }
                        }
                    }
                    if (updateOrder)
                    {
                        // The voiding user is set before writing so it is stored with the payment.
                        payment.setVoidBy(forcedUser == null ? user : forcedUser);
                        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                        // The orderSafe write lock for the order is held while the voided payment
                        // is written and the manager and backup copies are updated.
                        orderSafe.lockWriteLock(order.getRemoteId());
                        Payment voidPayment;
                        try
                        {
                            // write the order out; a payment that could not be written leaves
                            // the order as it was and is reported
                            CustomerOrder writtenOrder = Payment.writePayment(payment, true);
                            if (writtenOrder == null)
                            {
                                status.setError(true);
                                status.setMessage(resource.getString("VOID_ERROR"));
                                // This early return still runs both finally blocks, releasing the
                                // orderSafe lock and the order lock.
                                return Application.generateResponseMessage(requestEventMessage, status);
                            }
                            order = Manager.getOrderManager().setOrder(writtenOrder);
                            // The voided payment is read back from the written order so the steps
                            // below work on the copy the manager holds.
                            voidPayment = (Payment) order.getPayment(payment.getRemoteId());
                            Manager.getOrderBackupManager().setOrder(order);
                        }
                        finally
                        {
                            orderSafe.unlockWriteLock(order.getRemoteId());
                        }
                        // Only a positive tip plus gratuity is moved through petty cash.
                        if (voidPayment.getTip() + voidPayment.getGratuity() > 0)
                        {
                            if (Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH")))
                            {
                                // The sign is the reverse of adjust: a sale passes the positive
                                // total and a return the negative. Example: tip 300 and gratuity
                                // 200 on a sale pass 500.
                                long newTipsAndGrat = voidPayment.getTip() + voidPayment.getGratuity();
                                // order type -9 is a return
                                if (voidPayment.getOrder().getType() == -9)
                                {
                                    newTipsAndGrat = -newTipsAndGrat;
                                }
                                // adjust curr cash in/out for the tip/grat differences
                                CashDrawer curr = (CashDrawer) voidPayment.getCashDrawer();
                                if (curr == null)
                                {
                                    curr = store.handleTipAndGratuityThroughPettyCash(user, terminal, newTipsAndGrat);
                                }
                                else
                                {
                                    store.handleTipAndGratuityThroughPettyCash(user, terminal, curr, newTipsAndGrat);
                                }
                                if ((curr != null) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER")))
                                {
                                    // open the drawer
                                    curr.openDrawer(terminal);
                                }
                            }
                        }
                        Display.displayPayment(store, voidPayment);
                        // No void receipt for external credit or debit, for types 11, 12 and 10,
                        // or when the payment's terminal prints itself; other voids get a receipt
                        // built with the void flag.
                        if (Configuration.isExtCredit(store, voidPayment.getType()) || Configuration.isExtDebit(voidPayment.getType()) || (voidPayment.getType() == 11) || (voidPayment.getType() == 12)
                                || (voidPayment.getType() == 10) || ((voidPayment.getPaymentTerminal() != null) && (voidPayment.getPaymentTerminal().supportsPrint())))
                        {
                            print = null;
                        }
                        else
                        {
                            print = new PaymentPrint(store, terminal, voidPayment, true);
                        }
                        // Activity 21 and the voided alert fire after the display update and
                        // before the order is placed in the status.
                        Manager.fireActivity(new ActivityEvent(21, voidPayment));
                        AlertManager.sendPaymentVoided(store, voidPayment);
                        status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                    }
                }
            }
            catch (Exception e)
            {
                // Errors anywhere in the void give the general void error text.
                Log.e(e);
                status.setError(true);
                status.setMessage(resource.getString("VOID_ERROR"));
            }
            finally
            {
                Manager.getOrderManager().getOrderLock().unlock();
            }
            if (print != null)
            {
                List<Mappable> mappables = new ArrayList<>();
                mappables.add(status);
                mappables.add(print);
                result = Application.generateResponseMessage(requestEventMessage, mappables);
            }
            else
            {
                result = Application.generateResponseMessage(requestEventMessage, status);
            }
        }
        else
        {
            result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }

        return result;
    }

    /**
     * Activates a gift card. A positive amount goes through addBalance with the activate flag,
     * which also adds the card as a selection on an order; a zero or negative amount activates the
     * card on its own without changing any order.
     */
    private static UIResponseEventMessage activate(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal)
            throws Exception
    {
        UIResponseEventMessage result;

        User user = Manager.getUser();
        Status status = new Status();

        // Same ADD_BALANCE_GIFT_CARD permission as adding a balance; a refusal returns the status
        // isGranted filled.
        if (requestEventMessage.isGranted(store, "ADD_BALANCE_GIFT_CARD", status))
        {
            if (requestEventMessage.getMappable() instanceof NewPaymentInfo)
            {
                NewPaymentInfo newPayment = (NewPaymentInfo) requestEventMessage.getMappable();
                if (newPayment.getSubTotal() > 0)
                {
                    result = addBalance(requestEventMessage, store, terminal, true);
                }
                else
                {
                    // Read without the order lock, only to choose the value put into the zip
                    // field.
                    CustomerOrder order = Manager.getOrderManager().getOrder();
                    if (order != null)
                    {
                        // order type -9 is a return
                        if (order.getType() == -9)
                        {
                            // The zip field carries R for a return order and P otherwise into
                            // addGiftCardBalance, which copies it to the payment's zip code; with
                            // no working order it keeps whatever value the request had.
                            newPayment.setAvsZipOnly("R");
                        }
                        else
                        {
                            newPayment.setAvsZipOnly("P");
                        }
                    }
                    // No selection is passed, so a success changes no order and the reply is the
                    // bare status.
                    result = Application.generateResponseMessage(requestEventMessage, addGiftCardBalance(store, terminal, user, newPayment, true));
                }
            }
            else
            {
                result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        }
        else
        {
            result = Application.generateResponseMessage(requestEventMessage, status);
        }

        return result;
    }

    /**
     * Adds a gift card amount as a selection on the working order, or on a new gift order when
     * none is open. The card is charged through addGiftCardBalance first, and the selection is
     * added and the order written only when that succeeds.
     */
    private static UIResponseEventMessage addBalance(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, boolean activate)
            throws Exception
    {
        UIResponseEventMessage result = null;

        ResourceBundle resource = ValvaZa.getResourceBundle();
        User user = Manager.getUser();
        Status status = new Status();

        if (requestEventMessage.isGranted(store, "ADD_BALANCE_GIFT_CARD", status))
        {
            if (requestEventMessage.getMappable() instanceof NewPaymentInfo)
            {
                NewPaymentInfo addBalance = (NewPaymentInfo) requestEventMessage.getMappable();
                // The amount must be positive; zero or a negative value is an invalid request.
                if (addBalance.getSubTotal() > 0)
                {
                    // The order lock covers creating the order, the card call and the order write.
                    Manager.getOrderManager().getOrderLock().lock();
                    try
                    {
                        // Kept because it decides the last writeOrder flag and whether the order
                        // is dropped on failure.
                        boolean workingOrder = Manager.getOrderManager().hasWorkingOrder();
                        CustomerOrder order;
                        if (workingOrder)
                        {
                            order = Manager.getOrderManager().getOrder();
                        }
                        else
                        {
                            // A new order is named after the gift menu entry, has no seats, takes
                            // TAX_OVERRIDE from the store and becomes the working order before the
                            // card is charged; activity 4 is fired for it.
                            order = Manager.newOrder();
                            order.setName(resource.getString("MAIN_MENU_GIFT"));
                            order.setSeats(0);
                            order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                            order = Manager.getOrderManager().setOrder(order, false);
                            Manager.getOrderBackupManager().setOrder(order);
                            Manager.fireActivity(new ActivityEvent(4, order));
                        }
                        // The selection starts priced at the requested amount; addGiftCardBalance
                        // later sets its reference number, description and the amount actually
                        // approved.
                        GiftCardSelection sel = new GiftCardSelection(order);
                        Manager.getOrderManager().initSelection(sel, true);
                        sel.setName(resource.getString("MAIN_MENU_GIFT"));
                        sel.setPrice(addBalance.getSubTotal());
                        sel.setOrderedBy(user);
                        // This overload gets the selection so it can be filled from the host or
                        // terminal result on success.
                        Status selectionStatus = addGiftCardBalance(store, terminal, user, addBalance, sel, activate);
                        if (selectionStatus.isSuccess())
                        {
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            // The selection is added before the orderSafe lock is taken, then the
                            // printer manager runs, and only then is the order written under the
                            // lock.
                            OrderRest.addSelection(store, order, sel, true, true, selectionStatus);
                            Manager.runPrinterManager();
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try
                            {
                                // update the order
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(
                                        store,
                                        terminal,
                                        user,
                                        order,
                                        Manager.getOrderBackupManager(),
                                        false,
                                        true,
                                        workingOrder));
                                Manager.getOrderBackupManager().setOrder(order);
                            }
                            finally
                            {
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                            // On success the reply carries the written order rather than
                            // selectionStatus.
                            result = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                        }
                        else
                        {
                            // A gift order created just for this request is released and cleared
                            // from the manager when the card call fails; an existing working order
                            // is left as it was.
                            if (!workingOrder)
                            {
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                            }
                            result = Application.generateResponseMessage(requestEventMessage, selectionStatus);
                        }
                    }
                    finally
                    {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                }
                else
                {
                    result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            }
            else
            {
                result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        }
        else
        {
            result = Application.generateResponseMessage(requestEventMessage, status);
        }

        return result;
    }

    /**
     * Overload for activation without an order selection.
     */
    private static Status addGiftCardBalance(Store store, Terminal terminal, User user, NewPaymentInfo newPayment, boolean activate)
    {
        return addGiftCardBalance(store, terminal, user, newPayment, null, activate);
    }

    /**
     * Runs one gift card activation or balance add on a temporary type 4 payment and returns its
     * status. It uses this machine's payment terminal when that handles type 4, otherwise the gift
     * host URL; on success it copies the reference number, card number and approved amount into
     * the selection when one was given. No exception leaves this method, and the temporary payment
     * is released before returning.
     */
    private static Status addGiftCardBalance(Store store, Terminal terminal, User user, NewPaymentInfo newPayment, GiftCardSelection giftCardSel, boolean activate)
    {
        ResourceBundle resource = ValvaZa.getResourceBundle();
        String url = null;
        Payment payment = new Payment(null);
        Status status = new Status();

        // Only the card amount is charged; surcharge, gratuity and tip are zero.
        payment.setSubTotal(newPayment.getSubTotal());
        payment.setSurcharge(0);
        payment.setGratuity(0);
        payment.setTip(0);
        payment.setType(4);
        payment.setNumber(newPayment.getNumber());
        // setCardData comes from the other PaymentRest class, named in full because it shares this
        // class's simple name.
        com.valvaza.touchscreen.rest.internal.PaymentRest.setCardData(payment, newPayment.getPaymentCardData());
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);
        // Carries the R or P value set by activate, or the request's own value when a balance is
        // added.
        payment.setZipCode(newPayment.getAvsZipOnly());

        if (terminal.isSupportedByPaymentTerminal(store, 4))
        {
            TerminalClient terminalClient = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (terminalClient != null)
            {
                try
                {
                    if (terminalClient.startSession(store, Manager.getTerminal()))
                    {
                        try
                        {
                            // activate picks the driver call; a false return that still carries
                            // code 0 is changed to code 1 so the failure does not look like a
                            // success code.
                            if (activate)
                            {
                                if (!terminalClient.activate(store, Manager.getTerminal(), payment, new Contact()))
                                {
                                    if (payment.getResponseCode() != null)
                                    {
                                        if (payment.getResponseCode().equals("0"))
                                        {
                                            payment.setResponseCode("1");
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if (!terminalClient.addBalance(store, Manager.getTerminal(), payment, new Contact()))
                                {
                                    if (payment.getResponseCode() != null)
                                    {
                                        if (payment.getResponseCode().equals("0"))
                                        {
                                            payment.setResponseCode("1");
                                        }
                                    }
                                }
                            }
                        }
                        finally
                        {
                            terminalClient.endSession(store, Manager.getTerminal());
                        }
                        // The message reports the balance the terminal returned; a null balance
                        // throws inside the try and ends in the catch as an error.
                        if (payment.isApproved())
                        {
                            status.setMessage(resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                        }
                        else
                        {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    }
                    else
                    {
                        status.setError(true);
                        status.setMessage("Unable to start payment terminal session.");
                    }
                }
                catch (Exception e)
                {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                    status.setException(e);
                }
            }
            else
            {
                status.setError(true);
                status.setMessage("No TerminalClient available.");
            }
        }
        else
        {
            try
            {
                // A URL lookup failure is reported in status; url then stays null and no host call
                // is made.
                url = PaymentClient.getPaymentTypeUrl(store, 4);
            }
            catch (Exception e)
            {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
            if ((url != null) && (url.length() > 0))
            {
                GiftClient paymentClient = new GiftClient();
                HashMap<String, String> params = new HashMap<>();
                try
                {
                    // activate picks the host call, and the client's status replaces the one built
                    // so far.
                    status = activate ? paymentClient.activate(url, params, store, payment) : paymentClient.addBalance(url, params, store, payment);
                    if (status.isSuccess())
                    {
                        if (payment.isApproved())
                        {
                            String host = store.getParam("PAYMENT_GIFT_HOST");
                            // The host message is printed on the receipt printer only when
                            // PAYMENT_GIFT_HOST equals the one host value tested here; a printing
                            // failure lands in the catch below as a payment error even though the
                            // card call succeeded.
                            if ((payment.getResponseMsg() != null) && (payment.getResponseMsg().length() > 0) && (host != null) && (host.equals("MYSINGLELINK")))
                            {
                                ArrayList<String> msgs = new ArrayList<>();
                                msgs.add(payment.getResponseMsg());
                                print(store, msgs);
                            }
                        }
                        else
                        {
                            status.setError(true);
                        }
                        // The host message is shown for declines, for approvals unless
                        // DO_NOT_SHOW_APPROVAL is true, and in every case when a balance is added
                        // through the one gift handler class tested here.
                        if ((!payment.isApproved()) || (!Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL")) || (!activate && (Manager.getGiftPaymentHandler() instanceof com.torberix.host.spaysys.PaymentHandler))))
                        {
                            status.setMessage(payment.getResponseMsg());
                        }
                    }
                    else
                    {
                        status.setError(true);
                        // A message the client already set is kept; otherwise the payment's
                        // response message is used.
                        if (status.getMessage() == null)
                        {
                            status.setMessage(payment.getResponseMsg());
                        }
                    }
                }
                catch (Exception e)
                {
                    // Logs the URL and resolved IP and queues a failure email; unlike the payment
                    // path, this email does not depend on a store parameter.
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(resource.getString("PAYMENT_ERROR"));
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    String ip = null;
                    try
                    {
                        URL uri = new URL(url);
                        ip = InetAddress.getByName(uri.getHost()).getHostAddress();
                        Log.p("IP=" + ip + ", Port=" + uri.getPort());
                    }
                    catch (Exception f)
                    {
                        Log.e(f);
                    }
                    Log.p("******************************");
                    Manager.getEmailManager().addEmail(
                            Configuration.getExceptionEmail(),
                            "",
                            "",
                            store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName()
                                    + " (ID: " + terminal.getId() + ")"),
                            "URL=" + url + ", IP=" + (ip == null ? "N/A" : ip));
                }
            }
        }
        if (status.isSuccess())
        {
            // Only a successful call with a selection updates it; the price becomes the amount
            // approved, so 2500 requested and 2000 approved prices the selection at 2000.
            if (giftCardSel != null)
            {
                giftCardSel.setReferenceNumber(payment.getReferenceNumber());
                giftCardSel.setDescription(newPayment.getNumber());
                giftCardSel.setPrice(payment.getSubTotal());
            }
        }
        // Released before returning; this payment is never attached to an order.
        payment.release();

        return status;
    }

    /**
     * Moves a gift card balance onto the card in newPayment using a zero-amount type 4 payment.
     * The terminal path hands the driver only that payment; the host path also sends the source
     * card data, building it from the plain source number when no source card data came with the
     * request.
     */
    private static Status transferGiftCardBalance(Store store, Terminal terminal, User user, NewPaymentInfo newPayment)
    {
        ResourceBundle resource = ValvaZa.getResourceBundle();
        String url = null;
        Payment payment = new Payment(null);
        Status status = new Status();

        // The amount fields are zero; the request sends no amount for the transfer.
        payment.setSubTotal(0);
        payment.setSurcharge(0);
        payment.setGratuity(0);
        payment.setTip(0);
        payment.setType(4);
        payment.setNumber(newPayment.getNumber());
        com.valvaza.touchscreen.rest.internal.PaymentRest.setCardData(payment, newPayment.getPaymentCardData());
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);

        if (terminal.isSupportedByPaymentTerminal(store, 4))
        {
            TerminalClient terminalClient = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (terminalClient != null)
            {
                try
                {
                    if (terminalClient.startSession(store, Manager.getTerminal()))
                    {
                        try
                        {
                            // A false return that still carries code 0 is changed to code 1.
                            if (!terminalClient.transferBalance(store, Manager.getTerminal(), payment))
                            {
                                if (payment.getResponseCode() != null)
                                {
                                    if (payment.getResponseCode().equals("0"))
                                    {
                                        payment.setResponseCode("1");
                                    }
                                }
                            }
                        }
                        finally
                        {
                            terminalClient.endSession(store, Manager.getTerminal());
                        }
                        if (payment.isApproved())
                        {
                            // The resulting balance is reported from the payment; a null balance
                            // throws and ends in the catch as an error.
                            status.setMessage(resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                        }
                        else
                        {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                    status.setException(e);
                }
            }
            else
            {
                status.setError(true);
                status.setMessage("No TerminalClient available.");
            }
        }
        else
        {
            try
            {
                url = PaymentClient.getPaymentTypeUrl(store, 4);
            }
            catch (Exception e)
            {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
            if ((url != null) && (url.length() > 0))
            {
                GiftClient paymentClient = new GiftClient();
                HashMap<String, String> params = new HashMap<>();
                try
                {
                    // Source card data is built only when the request has a plain source number
                    // and no source card data; setNumber receives the public key from Security
                    // together with the number.
                    if ((newPayment.getPaymentCardDataFrom() == null) && (newPayment.getNumberFrom() != null))
                    {
                        PaymentCardData paymentCardDataFrom = new PaymentCardData();
                        paymentCardDataFrom.setNumber(Security.getInstance().getPublicKey(), newPayment.getNumberFrom());
                        newPayment.setPaymentCardDataFrom(paymentCardDataFrom);
                    }
                    status = paymentClient.transferBalance(url, params, store, payment, newPayment.getPaymentCardDataFrom());
                    // The host message is shown whatever the outcome; the status is an error when
                    // the call failed, or when it succeeded but the payment was not approved.
                    status.setMessage(payment.getResponseMsg());
                    if (status.isSuccess())
                    {
                        status.setError(!payment.isApproved());
                    }
                }
                catch (Exception e)
                {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(resource.getString("PAYMENT_ERROR"));
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    String ip = null;
                    try
                    {
                        URL uri = new URL(url);
                        ip = InetAddress.getByName(uri.getHost()).getHostAddress();
                        Log.p("IP=" + ip + ", Port=" + uri.getPort());
                    }
                    catch (Exception f)
                    {
                        Log.e(f);
                    }
                    Log.p("******************************");
                    // Failure email as when adding a balance, without a store parameter gate.
                    Manager.getEmailManager().addEmail(
                            Configuration.getExceptionEmail(),
                            "",
                            "",
                            store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName()
                                    + " (ID: " + terminal.getId() + ")"),
                            "URL=" + url + ", IP=" + (ip == null ? "N/A" : ip));
                }
            }
        }
        payment.release();

        return status;
    }

    /**
     * Looks up the balance of a card.
     *
     * @param requestEventMessage the request holding the card info
     * @param store store configs
     * @param terminal terminal config
     * @return status response message holding the balance
     * @throws Exception if the request cannot be handled
     */
    private static UIResponseEventMessage getBalance(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal)
            throws Exception
    {
        UIResponseEventMessage result;

        User user = Manager.getUser();
        ResourceBundle resource = ValvaZa.getResourceBundle();

        // Balance lookups take the payment type from the request, so they are not limited to gift
        // cards.
        if (requestEventMessage.getMappable() instanceof NewPaymentInfo)
        {
            NewPaymentInfo getBalance = (NewPaymentInfo) requestEventMessage.getMappable();
            Payment payment = new Payment(null);
            Status status = new Status();
            String url = null;

            // A lookup charges nothing, so every amount is zero.
            payment.setSubTotal(0);
            payment.setSurcharge(0);
            payment.setGratuity(0);
            payment.setTip(0);
            payment.setType(getBalance.getType());
            payment.setCreatedBy(user);
            payment.setTerminal(terminal);

            // The terminal path gives the driver no card number; the number and card data are set
            // only on the host path below.
            if (terminal.isSupportedByPaymentTerminal(store, getBalance.getType()))
            {
                TerminalClient terminalClient = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                if (terminalClient != null)
                {
                    try
                    {
                        if (terminalClient.startSession(store, Manager.getTerminal()))
                        {
                            try
                            {
                                // The driver's return value is not used; the payment's approval
                                // decides the answer.
                                terminalClient.getBalance(store, Manager.getTerminal(), payment, new Contact());
                            }
                            finally
                            {
                                terminalClient.endSession(store, Manager.getTerminal());
                            }

                            if (payment.isApproved())
                            {
                                // A null balance throws and ends in the catch as an error.
                                status.setMessage(resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                            }
                            else
                            {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(e.getMessage());
                        status.setException(e);
                    }
                }
                else
                {
                    status.setError(true);
                    status.setMessage("No TerminalClient available.");
                }
            }
            else
            {
                try
                {
                    // A GiftClient is used whatever the type, with the URL configured for that
                    // type; an empty URL leaves the status a success with no message.
                    url = PaymentClient.getPaymentTypeUrl(store, getBalance.getType());
                    if ((url != null) && (url.length() > 0))
                    {
                        GiftClient paymentClient = new GiftClient();
                        HashMap<String, String> params = new HashMap<>();
                        payment.setNumber(getBalance.getNumber());
                        com.valvaza.touchscreen.rest.internal.PaymentRest.setCardData(payment, getBalance.getPaymentCardData());
                        try
                        {
                            // Read before the call because the host message is printed only for
                            // the one host value tested below.
                            String host = store.getParam("PAYMENT_GIFT_HOST");
                            paymentClient.getBalance(url, params, store, payment);

                            // The status message is the host's reply text in both outcomes.
                            status.setError(!payment.isApproved());
                            status.setMessage(payment.getResponseMsg());
                            if ((payment.getResponseMsg() != null) && (payment.getResponseMsg().length() > 0) && (host != null) && (host.equals("MYSINGLELINK")))
                            {
                                ArrayList<String> msgs = new ArrayList<>();
                                msgs.add(payment.getResponseMsg());
                                print(store, msgs);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(e);
                            status.setError(true);
                            status.setMessage(resource.getString("PAYMENT_ERROR"));
                            status.setException(e);
                        }
                    }
                }
                catch (Exception e)
                {
                    // A URL lookup failure ends here with its own message.
                    status.setError(true);
                    status.setMessage(e.getMessage());
                    status.setException(e);
                }
            }
            result = Application.generateResponseMessage(requestEventMessage, status);
        }
        else
        {
            result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }

        return result;
    }

    /**
     * Checks the permission and that a source card was given as a number or as card data, then
     * runs the transfer and answers with its status.
     */
    private static UIResponseEventMessage transfer(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal)
            throws Exception
    {
        UIResponseEventMessage result;

        User user = Manager.getUser();
        Status status = new Status();

        if (requestEventMessage.isGranted(store, "ADD_BALANCE_GIFT_CARD", status))
        {
            if (requestEventMessage.getMappable() instanceof NewPaymentInfo)
            {
                NewPaymentInfo newPayment = (NewPaymentInfo) requestEventMessage.getMappable();
                // Either source form is enough; with neither the request is invalid.
                if ((newPayment.getNumberFrom() != null) || (newPayment.getPaymentCardDataFrom() != null))
                {
                    result = Application.generateResponseMessage(requestEventMessage, transferGiftCardBalance(store, terminal, user, newPayment));
                }
                else
                {
                    result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            }
            else
            {
                result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        }
        else
        {
            result = Application.generateResponseMessage(requestEventMessage, status);
        }

        return result;
    }

    /**
     * Finds the orders matching the criteria of the TipAdjustInfo provided by
     * the request, sorted by order name.
     *
     * @param requestEventMessage the request holding the criteria
     * @param store store configs
     * @param terminal terminal config
     * @return response message holding the remote ids of the found orders
     * @throws Exception if the request cannot be handled
     */
    private static UIResponseEventMessage getPaymentTips(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal)
            throws Exception
    {
        UIResponseEventMessage result;

        if (requestEventMessage.getMappable() instanceof TipAdjustInfo)
        {
            // The first non-null criterion decides the search, in this order: user, reference
            // number, terminal, order remote id, approval, bar code, and with none set, the
            // tip-adjustable orders the user may see.
            TipAdjustInfo tipAdjust = (TipAdjustInfo) requestEventMessage.getMappable();
            // List to return the orders found
            ArrayList<String> remoteIds = new ArrayList<>();
            // Filled by one branch below and turned into remote ids at the end, keeping the order
            // the branch produced.
            ArrayList<CustomerOrder> orders = new ArrayList<>();

            //User specified
            if (tipAdjust.getUser() != null)
            {
                // Keyed by upper-cased name, ten spaces and remote id, so orders come out sorted
                // by name and two orders with the same name are both kept; Table 5 with remote id
                // abc gets the key TABLE 5, ten spaces, then abc.
                TreeMap<String, CustomerOrder> addToOrders = new TreeMap<>();
                //User based on id
                User user = store.getUser(tipAdjust.getUser());
                //Orders from the manager orders
                Enumeration<?> managerOrders = Manager.getOrderManager().getOrders();

                //Iterate through the current orders
                while (managerOrders.hasMoreElements())
                {
                    // Unlike the other searches, this one walks getOrders without the permission
                    // and area filter, keeping orders owned by the given user that have payments
                    // and can be tip adjusted; the unadjusted-only flag drops orders already
                    // adjusted.
                    CustomerOrder currentOrder = (CustomerOrder) managerOrders.nextElement();
                    //Verify that the current order is valid
                    if (currentOrder.getPaymentCount() > 0 && currentOrder.isTipAdjustable(store)
                            && currentOrder.getOwner() != null && currentOrder.getOwner().getId() == user.getId())
                    {
                        //Check the unadjusted only flag
                        if (!tipAdjust.isUnadjustedOnly() || !currentOrder.isTipAdjusted(store))
                        {
                            String key = currentOrder.getName().toUpperCase() + "          " + currentOrder.getRemoteId();
                            addToOrders.put(key, currentOrder);
                        }
                    }
                }
                orders.addAll(addToOrders.values());
            }
            else if (tipAdjust.getReferenceNumber() != null)
            {
                // A non-empty reference number finds orders by exact match on any payment, whether
                // or not the order is tip adjustable or already adjusted; an empty one lists every
                // tip-adjustable order with referenced payments, grouped by reference number.
                if (tipAdjust.getReferenceNumber().length() > 0)
                {
                    //Enumerate the orders from the manager
                    Enumeration<?> managerOrders = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                    //Iterate through the orders
                    while (managerOrders.hasMoreElements())
                    {
                        // Orders come from getOrdersByPermission for the signed-in user and this
                        // terminal's area, as in the remaining list searches.
                        CustomerOrder currentOrder = (CustomerOrder) managerOrders.nextElement();
                        if (currentOrder.getPaymentCount() > 0)
                        {
                            //Iterate through the payments
                            for (com.valvaza.Payment payment : currentOrder.getPayments())
                            {
                                //Verify if the order has the reference number and the terminal
                                if (payment.getReferenceNumber() != null && payment.getReferenceNumber().equals(tipAdjust.getReferenceNumber()))
                                {
                                    boolean correctTerminal = false;
                                    // A null terminal criterion accepts payments from any
                                    // terminal; otherwise the payment's terminal id must equal it.
                                    if (tipAdjust.getTerminal() == null)
                                    {
                                        correctTerminal = true;
                                    }
                                    else if (tipAdjust.getTerminal() == payment.getTerminal().getId())
                                    {
                                        correctTerminal = true;
                                    }
                                    //Add the order if is valid
                                    if (correctTerminal)
                                    {
                                        orders.add(currentOrder);
                                        // Stops at the first matching payment so an order is
                                        // listed once.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // lastOrder holds the remote id of the order filed last, so an order is filed
                    // once, under the reference number of its first payment that passes the
                    // checks.
                    String lastOrder = null;
                    //Orders grouped by reference number
                    TreeMap<Long, TreeMap<String, CustomerOrder>> addToOrders = new TreeMap<>();
                    //Enumerate the orders from the manager
                    Enumeration<?> managerOrders = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                    //Iterate through the orders
                    while (managerOrders.hasMoreElements())
                    {
                        // Groups are keyed by the reference number parsed as a long, so they sort
                        // numerically: reference 23 comes before 105, the reverse of a string
                        // sort; within a group orders sort by name.
                        CustomerOrder currentOrder = (CustomerOrder) managerOrders.nextElement();
                        if (currentOrder.getPaymentCount() > 0 && currentOrder.isTipAdjustable(store))
                        {

                            if (tipAdjust.isUnadjustedOnly() && currentOrder.isTipAdjusted(store))
                            {
                                continue;
                            }
                            //Iterate through the payments
                            for (com.valvaza.Payment payment : currentOrder.getPayments())
                            {
                                //Verify if the order has the reference number and the terminal
                                if (payment.getReferenceNumber() != null && payment.getReferenceNumber().length() > 0)
                                {
                                    boolean correctTerminal = false;
                                    if (tipAdjust.getTerminal() == null)
                                    {
                                        correctTerminal = true;
                                    }
                                    else if (tipAdjust.getTerminal() == payment.getTerminal().getId())
                                    {
                                        correctTerminal = true;
                                    }
                                    if (correctTerminal)
                                    {
                                        if (lastOrder == null || !lastOrder.equals(currentOrder.getRemoteId()))
                                        {
                                            //Orders for the current reference number
                                            String key = currentOrder.getName().toUpperCase() + "          " + currentOrder.getRemoteId();
                                            lastOrder = currentOrder.getRemoteId();
                                            // A reference number that is not a decimal long makes
                                            // parseLong throw, and the exception leaves this
                                            // method.
                                            TreeMap<String, CustomerOrder> orderCollection = addToOrders.get(Long.parseLong(payment.getReferenceNumber()));
                                            if (orderCollection == null)
                                            {
                                                orderCollection = new TreeMap<>();
                                                addToOrders.put(Long.parseLong(payment.getReferenceNumber()), orderCollection);
                                            }
                                            orderCollection.put(key, currentOrder);
                                        }
                                    }
                                }
                            }

                        }
                    }
                    // Groups are flattened in ascending reference number order.
                    for (TreeMap<String, CustomerOrder> paymentOrders : addToOrders.values())
                    {
                        //Add the ordered payment orders
                        orders.addAll(paymentOrders.values());
                    }
                }

            }
            else if (tipAdjust.getTerminal() != null)
            {
                TreeMap<String, CustomerOrder> addToOrders = new TreeMap<>();
                //Get current terminal reference from store
                Terminal terminalReference = (Terminal) store.getTerminal(tipAdjust.getTerminal().longValue());
                //Enumerate the orders from the manager
                Enumeration<?> managerOrders = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                //Iterate through the orders
                while (managerOrders.hasMoreElements())
                {
                    // Only orders created on the requested terminal that have payments and can be
                    // tip adjusted are listed, sorted by name.
                    CustomerOrder currentOrder = (CustomerOrder) managerOrders.nextElement();
                    //Verify if the order is valid
                    if (currentOrder.getPaymentCount() > 0 && currentOrder.isTipAdjustable(store)
                            && currentOrder.getTerminal().getId() == terminalReference.getId())
                    {
                        if (tipAdjust.isUnadjustedOnly() && currentOrder.isTipAdjusted(store))
                        {
                            continue;
                        }
                        //Add the order to the contained orders
                        addToOrders.put(currentOrder.getName().toUpperCase() + "          " + currentOrder.getRemoteId(), currentOrder);
                    }
                }
                orders.addAll(addToOrders.values());
            }
            else if (tipAdjust.getOrderRemoteId() != null)
            {
                // Obtain the contained order from manager
                CustomerOrder orderObject = (CustomerOrder) Manager.getOrderManager().getOrder(tipAdjust.getOrderRemoteId());
                // An unknown remote id gives an empty list.
                if (orderObject != null)
                {
                    orders.add(orderObject);
                }
            }
            else if (tipAdjust.getApproval() != null)
            {
                //Obtain the orders
                Enumeration<?> managerOrders = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                //Iterate through the orders
                while (managerOrders.hasMoreElements())
                {
                    // Approval codes match ignoring case, without the tip-adjustable or
                    // unadjusted-only filters; an order is listed once.
                    CustomerOrder currentOrder = (CustomerOrder) managerOrders.nextElement();
                    //Verify the order's payments
                    if (currentOrder.getPaymentCount() > 0)
                    {
                        //Iterate through the payments
                        for (com.valvaza.Payment payment : currentOrder.getPayments())
                        {
                            //Verify the payment approval
                            if (payment.getApproval() != null && payment.getApproval().equalsIgnoreCase(tipAdjust.getApproval()))
                            {
                                orders.add(currentOrder);
                                break;
                            }
                        }
                    }
                }
            }
            else if (tipAdjust.getBarCode() != null)
            {
                //String breakdown: batch id followed by the order remote id
                long batchId = Long.parseLong(tipAdjust.getBarCode().substring(0, 5));
                // The first five characters are the batch id and the rest the order remote id:
                // 00042ORD7 gives batch 42 and remote id ORD7. A bar code shorter than five
                // characters, or with a non-numeric prefix, throws.
                String remoteIdBarcode = tipAdjust.getBarCode().substring(5);

                //Compare with store batch id
                if (batchId == store.getBatchId())
                {
                    CustomerOrder orderReference = (CustomerOrder) Manager.getOrderManager().getOrder(remoteIdBarcode);
                    if (orderReference != null)
                    {
                        orders.add(orderReference);
                    }
                }
            }
            else
            {
                //Get all the orders
                TreeMap<String, CustomerOrder> addToOrders = new TreeMap<>();
                //Enumerate the orders from the manager
                Enumeration<?> managerOrders = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                //Iterate through the orders
                while (managerOrders.hasMoreElements())
                {
                    // No criterion: the orders getOrdersByPermission returns that have payments
                    // and can be tip adjusted, sorted by name, minus adjusted ones when
                    // unadjusted-only is set.
                    CustomerOrder currentOrder = (CustomerOrder) managerOrders.nextElement();
                    if (currentOrder.getPaymentCount() > 0 && currentOrder.isTipAdjustable(store))
                    {
                        if (tipAdjust.isUnadjustedOnly() && currentOrder.isTipAdjusted(store))
                        {
                            continue;
                        }
                        //Add to the tree to sort the orders by name
                        addToOrders.put(currentOrder.getName().toUpperCase() + "          " + currentOrder.getRemoteId(), currentOrder);
                    }
                }
                orders.addAll(addToOrders.values());
            }

            for (CustomerOrder orderReference : orders)
            {
                remoteIds.add(orderReference.getRemoteId());
            }

            // The reply holds remote ids in search order, not the orders themselves.
            result = Application.generateResponseMessage(requestEventMessage, new MappableList(remoteIds));
        }
        else
        {
            result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }

        return result;
    }

    /**
     * Validates a requested payment adjustment before it is made.
     *
     * @param requestEventMessage the request holding the payment info
     * @param store store configs
     * @param terminal terminal config
     * @return status response message holding the validated payment info
     * @throws Exception if the request cannot be handled
     */
    private static UIResponseEventMessage verify(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal)
            throws Exception
    {
        UIResponseEventMessage result;

        User user = Manager.getUser();
        ResourceBundle resource = ValvaZa.getResourceBundle();

        if (requestEventMessage.getMappable() instanceof PaymentInfo)
        {
            PaymentInfo paymentInfo = (PaymentInfo) requestEventMessage.getMappable();
            Status status = new Status();
            // The lock is held while values are checked; verify changes no payment and only
            // corrects the values in paymentInfo, apart from opening a cash drawer.
            Manager.getOrderManager().getOrderLock().lock();
            try
            {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Payment payment = (Payment) order.getPayment(paymentInfo.getRemoteId());
                // A voided payment answers with the VOIDED message.
                if (!payment.isVoid())
                {
                    long adjSubTotal = paymentInfo.getSubTotal();
                    long adjGratuity = paymentInfo.getGratuity();
                    long adjTip = paymentInfo.getTip();
                    // The reply starts from the payment's current surcharge; it is recomputed only
                    // when a type 10 subtotal change passes.
                    paymentInfo.setSurcharge(payment.getSurcharge());
                    // Here only an equal subtotal counts as unchanged; unlike adjust, a zero
                    // subtotal on a non-zero payment is a change, which fails for types other than
                    // 10.
                    if (payment.getSubTotal() != adjSubTotal)
                    {
                        // user is attempting to change the subtotal, only supported for authorization only payments
                        if (payment.getType() == 10)
                        {
                            long maxTip = order == null ? 0 : order.getGratuitySuggested();
                            long tipAdjusted = order == null ? 0 : order.getGratuity();
                            // The most the authorization may capture is the balance due plus the
                            // suggested gratuity minus the gratuity already on the order. Example:
                            // due 5000, suggested 1000, given 200 gives 5800, so a request of 6000
                            // fails with 5800 in the message.
                            long maxCC = (order == null ? 0 : order.getBalanceDue()) + maxTip - tipAdjusted;
                            if ((maxCC < 0) || (adjSubTotal > maxCC))
                            {
                                status.setError(true);
                                status.setMessage(resource.getString("AMOUNT_GREAT_THAN_DUE", new String[]{resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(maxCC)}));
                            }
                            else
                            {
                                // A subtotal above the balance due is split: with 5000 due, a
                                // request of 5500 becomes subtotal 5000 and gratuity 500,
                                // replacing any requested gratuity.
                                if (adjSubTotal > (order == null ? 0 : order.getBalanceDue()))
                                {
                                    // the amount over the balance due goes into the gratuity
                                    long newTip = adjSubTotal - (order == null ? 0 : order.getBalanceDue());
                                    paymentInfo.setGratuity(newTip);
                                    paymentInfo.setSubTotal(order == null ? 0 : order.getBalanceDue());
                                }
                                else
                                {
                                    // determine if gratuity is greater than requested
                                    long maxTipLeft = maxTip - tipAdjusted;
                                    if (adjGratuity > maxTipLeft)
                                    {
                                        // determine what we can
                                        paymentInfo.setGratuity(maxTipLeft);
                                    }
                                }
                                // The surcharge follows the subtotal that will be captured.
                                paymentInfo.setSurcharge(Payment.calculateSurcharge(store, paymentInfo.getSubTotal()));
                            }
                        }
                        else
                        {
                            status.setError(true);
                            status.setMessage("Invalid request.");
                        }
                    }
                    else
                    {
                        // With the subtotal unchanged, only tip or gratuity changes are checked; a
                        // request with no change returns a success with the values as sent.
                        if ((payment.getGratuity() != adjGratuity) || (payment.getTip() != adjTip))
                        {
                            // A drawer payment whose subtotal is already cashed out cannot be
                            // adjusted.
                            if ((payment.getCashDrawer() != null) && store.isCashedOutSubTotal(payment.getRemoteId()))
                            {
                                status.setError(true);
                                status.setMessage(resource.getString("CANNOT_ADJUST_PAYMENT_ALREADY_CASHED_OUT_X_ON_Y", new String[]{payment.getCashDrawer().getName(), payment.getTerminal().getName()}));
                            }
                            else
                            {
                                // A drawer payment must be adjusted on a terminal holding that
                                // drawer; the message names the first terminal the store finds for
                                // it. When the store finds none, no error is set and none of the
                                // later checks run.
                                if ((payment.getCashDrawer() != null) && (!terminal.contains(payment.getCashDrawer())))
                                {
                                    // user is trying to adjust from not the machine they put it down on
                                    Vector<com.valvaza.Terminal> terminals = store.getTerminals(payment.getCashDrawer());
                                    if (terminals.size() > 0)
                                    {
                                        status.setError(true);
                                        status.setMessage(resource.getString("USE_TERMINAL_X_TO_ADJUST_PAYMENT", new String[]{((Terminal) terminals.elementAt(0)).getName()}));
                                    }
                                }
                                else
                                {
                                    // On the right terminal, the user must be cashed in on the
                                    // payment's drawer, as found by getCashedInCashInOut.
                                    if ((payment.getCashDrawer() != null) && (terminal.contains(payment.getCashDrawer())) && (store.getCashedInCashInOut(user, payment.getCashDrawer()) == null))
                                    {
                                        // user has to be open to adjust
                                        status.setError(true);
                                        status.setMessage(resource.getString("CANNOT_ADJUST_PAYMENT_NOT_ASSIGNED_TO_CASH_DRAWER_X", new String[]{payment.getCashDrawer().getName()}));
                                    }
                                    else
                                    {
                                        boolean openDrawer = false;
                                        // A changed tip is checked against the percentage limits;
                                        // the drawer is marked for opening only when that check
                                        // passes and the payment has a drawer.
                                        if (payment.getTip() != adjTip)
                                        {
                                            if (validateTipAmount(requestEventMessage, store, adjSubTotal, adjTip, status))
                                            {
                                                if (payment.getCashDrawer() != null)
                                                {
                                                    openDrawer = true;
                                                }
                                            }
                                        }
                                        if (status.isSuccess())
                                        {
                                            if (payment.getGratuity() != adjGratuity)
                                            {
                                                // Gratuity may be lowered or kept but not raised:
                                                // with 500 stored, a request of 600 fails and the
                                                // message names 500.
                                                if (!(adjGratuity > payment.getGratuity()))
                                                {
                                                    if (payment.getCashDrawer() != null)
                                                    {
                                                        openDrawer = true;
                                                    }
                                                }
                                                else
                                                {
                                                    // user is attempting to adjust a gratuity that is greater than the original
                                                    status.setError(true);
                                                    status.setMessage(resource.getString("EXCEEDED_ORIGINAL_GRATUITY", new String[]{resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getGratuity())}));
                                                }
                                            }
                                        }
                                        // The drawer opens only when none of the checks set an
                                        // error.
                                        if (status.isSuccess() && openDrawer)
                                        {
                                            // open the drawer
                                            ((CashDrawer) payment.getCashDrawer()).openDrawer(terminal);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (status.isError())
                    {
                        // On any error the reply goes back with the payment's stored subtotal,
                        // gratuity and tip rather than the rejected values.
                        paymentInfo.setSubTotal(payment.getSubTotal());
                        paymentInfo.setGratuity(payment.getGratuity());
                        paymentInfo.setTip(payment.getTip());
                    }
                }
                else
                {
                    status.setError(true);
                    status.setMessage(resource.getString("VOIDED"));
                }
            }
            catch (Exception e)
            {
                Log.e(e);
                status.setError(true);
                status.setMessage(e.getMessage());
            }
            finally
            {
                Manager.getOrderManager().getOrderLock().unlock();
            }
            // The checked or corrected paymentInfo rides on the status, errors included.
            status.setStatus(paymentInfo);
            result = Application.generateResponseMessage(requestEventMessage, status);
        }
        else
        {
            result = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }

        return result;
    }

    /**
     * Checks a tip against the configured threshold and validation
     * percentages of the subtotal.
     *
     * @param requestEventMessage the request, used to check the override
     * permission
     * @param store store configs
     * @param subTotal subtotal of the payment
     * @param tip amount of tip given
     * @param status status response message
     * @return false if the tip exceeds the threshold and the override is not
     * granted, otherwise true
     */
    private static boolean validateTipAmount(UIRequestEventMessage requestEventMessage, Store store, long subTotal, long tip, Status status)
            throws Exception
    {
        boolean result = true;
        ResourceBundle resource = ValvaZa.getResourceBundle();

        // Both percentages default to 0, which turns the matching check off.
        int validationPercentage = Configuration.getIntegerParam(null, store, "PAYMENT_TIP_PERCENTAGE_VALIDATION", 0);
        int overridePercentage = Configuration.getIntegerParam(null, store, "PAYMENT_TIP_PERCENTAGE_THRESHOLD", 0);
        boolean breakProcessOverride = false;
        // The threshold check comes first and needs the override permission; the validation check
        // only sets a warning and runs only when the threshold was not exceeded.
        if (overridePercentage > 0)
        {
            // check against param values
            double overrideAmount = subTotal * overridePercentage;
            // Example: subtotal 2000 at 20 percent gives 40000 / 100 = 400, so a tip of 500
            // exceeds it; 1999 at 15 percent gives 299.85, rounded to 300.
            overrideAmount = Math.round(overrideAmount / 100);
            if (tip > overrideAmount)
            {
                status.setMessage(resource.getString("EXCEEDED_TIP_PERCENTAGE", new String[]{resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(tip), overridePercentage + "%"}));
                breakProcessOverride = true;
                // With the override granted, the message stays but no error is set and the result
                // is true; without it the status becomes an error and the result false.
                if (!requestEventMessage.isGranted(store, "OVERRIDE_TIP_PERCENTAGE_THRESHOLD", status))
                {
                    status.setError(true);
                    result = false;
                }
            }
        }
        if (!breakProcessOverride && (validationPercentage > 0))
        {
            // check against param values
            double validationAmount = subTotal * validationPercentage;
            validationAmount = Math.round(validationAmount / 100);
            // Exceeding the validation amount sets a message without an error, so the tip is still
            // accepted.
            if (tip > validationAmount)
            {
                status.setMessage(resource.getString("EXCEEDED_TIP_PERCENTAGE", new String[]{resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(tip), validationPercentage + "%"}));
            }
        }

        return result;
    }

    /**
     *
     * @param store used for params and constants
     * @param msgs body of string
     * @throws Exception possible thrown exception
     */
    private static void print(Store store, ArrayList<String> msgs)
            throws Exception
    {
        // Opens the configured receipt printer, prints the lines with the configured line width
        // and trailing blank lines, and closes the connection in finally; a close failure is only
        // logged, while a connect or print failure reaches the caller.
        PrinterConnection con = new PrinterConnection();
        try
        {
            con.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
            Receipt.print(con.getPrinter(), con.getOutputStream(), store, msgs, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines());
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception e)
            {
                Log.e(e);
            }
        }
    }

    /**
     * Voids a type 14 payment through the Authorize.Net transaction API, naming the payment's
     * reference number as the transaction to void. Problems only ever set the status to error, so
     * a response reporting nothing wrong leaves status as the caller passed it.
     */
    private static void cancelAuthorizeNetPayment(Store store, Payment payment, Status status)
    {
        try
        {
            HashMap<String, Object> map0;
            HashMap<String, Object> map1;
            HashMap<String, Object> map2;
            HashMap<String, Object> map3;
            FetchResult fr;
            map0 = new HashMap<>();
            map1 = new HashMap<>();
            map2 = new HashMap<>();
            map3 = new HashMap<>();
            // Request shape: createTransactionRequest holds merchantAuthentication, with the
            // store's API login id and transaction key, and transactionRequest, with type
            // voidTransaction and refTransId set to the payment's reference number.
            map0.put("createTransactionRequest", map1);
            map1.put("merchantAuthentication", map2);
            map1.put("transactionRequest", map3);
            map2.put("name", store.getParam("HOST_AUTH_NET_API_LOGIN_ID"));
            map2.put("transactionKey", store.getParam("HOST_AUTH_NET_TRANSACTION_KEY"));
            map3.put("transactionType", "voidTransaction");
            map3.put("refTransId", payment.getReferenceNumber());
            // The connect timeout comes from the socket setting, the read timeout from
            // PAYMENT_TRANSACTION_TIMEOUT with 30000 ms by default.
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            fr = FetchResult.fetchAsString(
                    Rest.post("https://api.authorize.net/xml/v1/request.api/createTransactionRequest").timeout(connectTimeout).readTimeout(readTimeout)
                    .body(mapper.writeValueAsString(map0)).jsonContent(),
                    connectTimeout, readTimeout);

            // A failed fetch copies its message and exception into status.
            if (fr.getStatus().isSuccess())
            {
                // The response body is parsed into nested maps and lists by the JSON parser.
                Map<String, Object> m = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));

                // Handling transact failures
                map3 = ((HashMap<String, Object>) m.get("transactionResponse"));
                if (map3 != null && !map3.isEmpty())
                {
                    // Transaction messages are read in place of transaction errors when both
                    // exist; in either list an entry whose code is not 1 marks an error, and when
                    // several do, the last one's code and text end up as the message.
                    if (map3.containsKey("messages"))
                    {
                        for (HashMap<String, String> errMap : (ArrayList<HashMap<String, String>>) (map3.get("messages")))
                        {
                            if (!errMap.get("code").equals("1"))
                            {
                                status.setError(true);
                                status.setMessage((errMap.get("code")) + ": " + errMap.get("text"));
                            }
                        }
                    }
                    else if (map3.containsKey("errors"))
                    {
                        for (HashMap<String, String> errMap : (ArrayList<HashMap<String, String>>) (map3.get("errors")))
                        {
                            if (!errMap.get("errorCode").equals("1"))
                            {
                                status.setError(true);
                                status.setMessage((errMap.get("errorCode")) + ": " + errMap.get("errorText"));
                            }
                        }
                    }
                }

                // Handling messages and errors
                if (m.get("messages") != null && !((HashMap<String, Object>) m.get("messages")).isEmpty())
                {
                    // The top-level messages block is checked too: a resultCode other than Ok
                    // reports the first message's code and text, which can replace a message set
                    // above.
                    map3 = ((HashMap<String, Object>) m.get("messages"));
                    if (!map3.get("resultCode").equals("Ok"))
                    {
                        HashMap<String, String> m1 = ((ArrayList<HashMap<String, String>>) map3.get("message")).get(0);
                        status.setError(true);
                        status.setMessage((m1.get("code")) + ": " + m1.get("text"));
                    }
                }
            }
            else
            {
                status.setError(true);
                status.setMessage(fr.getStatus().getMessage());
                status.setException(fr.getStatus().getException());
            }
        }
        catch (Exception ex)
        {
            // Request or parsing exceptions, including cast failures from an unexpected response
            // shape, become an error status.
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
            status.setException(ex);
        }
    }

    /**
     * Voids a type 14 payment by asking Stripe to refund the charge whose id is the payment's
     * reference number, using the store's secret key as the basic auth user with an empty
     * password. A successful fetch leaves status as the caller passed it.
     */
    private static void cancelStripePayment(Store store, Payment payment, Status status)
    {
        try
        {
            FetchResult fr;
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            fr = FetchResult.fetchAsString(
                    Rest.post("https://api.stripe.com/v1/refunds?charge=" + payment.getReferenceNumber()).contentType("application/x-www-form-urlencoded").basicAuth(store.getParam("HOST_STRIPE_SECRET_KEY"), "").timeout(connectTimeout).readTimeout(readTimeout).jsonContent(),
                    connectTimeout, readTimeout);

            // On failure the fetch message is read as a JSON error body when it starts with an
            // opening brace; the code charge_already_refunded turns the failure back into a
            // success, and the error's message replaces the raw text.
            if (!fr.getStatus().isSuccess())
            {
                String error = fr.getStatus().getMessage();
                status.setError(true);
                if (error != null)
                {
                    try
                    {
                        if (error.startsWith("{"))
                        {
                            // The parsed map's error entry holds the code and message read below.
                            Map<String, Object> err = mapper.readValue(error, Map.class);
                            err = (Map<String, Object>) err.get("error");
                            if (err != null)
                            {
                                String code = (String) err.get("code");
                                // an already refunded charge counts as voided
                                if (code != null && code.equals("charge_already_refunded"))
                                {
                                    status.setError(false);
                                }
                                error = (String) err.get("message");
                            }
                        }
                    }
                    catch (Exception parseException)
                    {
                        // A body that cannot be parsed is logged and the raw message is kept, with
                        // the status left as already set.
                        Log.e(parseException);
                    }
                }
                // The message is set even when an already refunded charge cleared the error.
                status.setMessage(error);
                status.setException(fr.getStatus().getException());
            }
        }
        catch (Exception ex)
        {
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
            status.setException(ex);
        }
    }
}
