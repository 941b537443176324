/*
 * Drives a payment terminal over a socket connection. Each operation builds a Message around a
 * MetaData class that fixes the transaction code and field list, sets tagged fields such as 001
 * for the amount and 006 for a reference number, and passes it to send. send writes the whole
 * request, reads one Response on the same connection, and then closes it. The reply's
 * TRANSACTION_STATUS decides success, and processApproval copies an approval into the Payment.
 * When a reply carries a further multi-transaction entry, it is saved as JSON host data, which
 * getNextApproval and processPayment later read back.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.host.CreditCard;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves one configured PaymentTerminal: its IP, port, connect timeout and debug flag are read on
 * every send, and no connection is kept between calls.
 */
public class TerminalClient extends TerminalClientAdapter {
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }
    
    /**
     * Sends one request and reads its reply over a fresh connection, which is closed before
     * returning on every path. Throws "Connect timeout." when the connect callback reports no
     * connection; an I/O failure while writing or reading propagates after the streams and socket
     * are closed.
     */
    private Response send(Store store, Terminal terminal, Message message) throws Exception {
        Socket socketConnection = new Socket(paymentTerminal.getConnectTimeout());
        Response response = null;
        
        // The request is serialized into memory first, so the debug log shows the exact bytes and
        // the write below is a single call.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        message.write(bo);

        if(paymentTerminal.isDebug()) {
            Log.p("Request: " + new String(bo.toByteArray()));
        }

        try {
            synchronized (socketConnection) {
                // Connect runs while holding the monitor. The callbacks in Socket are synchronized
                // on the same object, so a callback fired from another thread cannot call notify
                // until wait releases the lock, and the wake-up is not lost.
                com.codename1.io.Socket.connect(paymentTerminal.getIp(), paymentTerminal.getPort(), socketConnection);
                socketConnection.wait();
            }
            
            // Both connectionError and connectionEstablished wake the wait above, so isConnected
            // is checked to tell success from failure.
            if(socketConnection.isConnected()) {
                InputStream in = socketConnection.getInputStream();
                OutputStream out = socketConnection.getOutputStream();
                
                try {
                    response = new Response();
                    // The request goes out in full before any reading starts; Response.read then
                    // consumes the reply from the same connection.
                    out.write(bo.toByteArray());
                    response.read(in);
                } finally {
                    try {
                        if(out != null) {
                            out.close();
                        }
                        if(in != null) {
                            in.close();
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
                
                // Debug logging lists every field the reply contained, with its string value.
                if(paymentTerminal.isDebug()) {
                    Log.p("Response: ");
                    Enumeration e = response.getFields();
                    
                    while(e.hasMoreElements()) {
                        String field = (String)e.nextElement();
                        Log.p(field + ": " + response.getString(field));
                    }
                }                
            } else {
                throw new Exception("Connect timeout.");
            }
        } finally {
            try {
                // Runs even when the connect failed or reading threw, so no connection is left
                // open.
                socketConnection.close();
            } catch(Exception e) {
                Log.e(e);
            }
        }

        return response;
    }

    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> creditVouchers) throws Exception {
        return forceCloseBatch(store, terminal, creditVouchers);
    }

    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> creditVouchers) throws Exception {
        // No fields are set on the settlement request; only its transaction type is sent.
        Message message = new Message(new Settlement());
        Response response = send(store, terminal, message);
        Status status = new Status();
        
        // Only 11, 12 and 16 mark the returned Status as an error with a message. Every other
        // code, listed or not, returns the Status as newly constructed.
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                break;
            case "11":
                status.setError(true);
                status.setMessage("Communication Error");
                break;
            case "12":
                status.setError(true);
                status.setMessage("Cancelled By User");
                break;
            case "13":
                break;
            case "14":
                break;
            case "16":
                status.setError(true);
                status.setMessage("Declined By Merchant");
                break;
            case "30":
                break;
            case "31":
                break;
        }
        
        return status;
    }

    /**
     * Maps the terminal's card type code to the numbers passed to Payment.setCardType. Any code
     * not listed maps to CreditCard.OTHER.
     */
    private int getCardType(String cardType) {
        switch(cardType.toUpperCase()) {
            case "01":
                return CreditCard.VISA;
            case "02":
                return CreditCard.MASTER_CARD;
            case "03":
                return CreditCard.AMEX;
            case "04":
                return CreditCard.DINERS;
            case "05":
                return CreditCard.DISCOVER;
            case "06":
                return CreditCard.JCB;
            case "409":
                return CreditCard.CARTE_BLANCHE;
            default:
                return CreditCard.OTHER;
        }
    }

    /**
     * Maps the terminal's entry mode code to the numbers passed to Payment.setCardEntryMode. An
     * unknown code maps to PAYMENT_CARD_ENTRY_MODE_MANUAL, the same as "3".
     */
    private int getCardEntryMode(String entry) {
        switch(entry) {
            case "0":
                return Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
            case "1":
                return Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
            case "2":
                return Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
            case "3":
                return Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
            case "4":
                return Payment.PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE;
            case "5":
                return Payment.PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL;
            case "6":
                return Payment.PAYMENT_CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL;
            default:
                return Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        }
    }

    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Field 001 is the base amount, subtotal + surcharge + change, and 105 is tip + gratuity,
        // both as plain integer strings. For example, subtotal 1000, surcharge 50 and change 0
        // send "1050", and tip 200 with gratuity 0 sends "200".
        Message message = new Message(new Sale());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("105", Long.toString(payment.getTip() + payment.getGratuity()));
        message.setString("002", getPaymentType(payment.getType()));
        Response response = send(store, terminal, message);

        return processResponse(store, payment, contact, response);
    }
    
    /**
     * Shared outcome handling for sale, authorize, refund, force, cancel, activate, addBalance and
     * getBalance. Returns true only for status 00 or 01, after processApproval has copied the
     * approval into the payment.
     */
    private boolean processResponse(Store store, Payment payment, Contact contact, Response response) {
        boolean result = true;
        
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                processApproval(store, payment, response, contact);
                break;
            // Each known failure code sets response code "1" together with a fixed message.
            case "11":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "30":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Invalid ECR Parameter");
                break;
            case "31":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Battery Low");
                break;
            // An unlisted status fails without touching the response code or message.
            default:
                result = false;
                break;
        }
        
        // Terminal-supplied text in 401 and then in 402 replaces the message, so 402 wins when
        // both are present. This also runs after an approval.
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }

        return result;
    }
    
    /**
     * Copies an approved reply into the payment: the reference number comes from 112, the approval
     * from 400 and the number from 302, and the card type and entry mode come from 300 and 306
     * through the mapping methods.
     */
    private void processApproval(Store store, Payment payment, Response response, Contact contact) {
        payment.setResponseCode("0");
        payment.setReferenceNumber(response.getString("112"));
        payment.setApproval(response.getString("400"));
        payment.setNumber(response.getString("302"));
        payment.setCardType(getCardType(response.getString("300")));
        payment.setCardEntryMode(getCardEntryMode(response.getString("306")));
        
        // A further multi-transaction entry is saved as JSON host data, together with the amounts
        // requested on this payment, so processPayment can later subtract from them. A
        // serialization failure is only logged and leaves the host data unchanged.
        if(response.getMultiTranNext() != null) {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            
            try {
                Map<String, Object> map = response.getMultiTranNext();
                
                // The REQUESTED_ values are taken from the payment before field 109 is applied
                // below.
                map.put("REQUESTED_SUBTOTAL", payment.getSubTotal());
                map.put("REQUESTED_SURCHARGE", payment.getSurcharge());
                map.put("REQUESTED_GRATUITY", payment.getGratuity());
                map.put("REQUESTED_TIP", payment.getTip());

                payment.setHostData(mapper.writeValueAsString(map));
            } catch(Exception e) {
                Log.e(e);
            }
        }
        
        // 109 and 409 are parsed as longs only when non-empty. Non-numeric text throws
        // NumberFormatException to the caller, because nothing in this method catches it.
        if(!response.getString("109").isEmpty()) {
            Payment.applyApprovedAmount(store, payment, Long.parseLong(response.getString("109")));
        }
        
        if(!response.getString("409").isEmpty()) {
            payment.setBalance(Long.parseLong(response.getString("409")));
        }
    }

    /**
     * Completes a payment from saved host data. Each amount becomes the requested value minus the
     * payment's current value, and then processApproval applies the stored reply. For example,
     * REQUESTED_SUBTOTAL 5000 with a current subtotal of 3000 sets the subtotal to 2000. Any
     * failure, including unreadable JSON, is only logged and may leave the payment partly updated.
     */
    public void processPayment(Store store, String hostData, Payment payment, Contact contact) {
        try {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            Hashtable hash = mapper.readValue(hostData, Hashtable.class);
            Response response = new Response(hash);

            payment.setSubTotal(response.getLong("REQUESTED_SUBTOTAL") - payment.getSubTotal());
            payment.setSurcharge(response.getLong("REQUESTED_SURCHARGE") - payment.getSurcharge());
            payment.setGratuity(response.getLong("REQUESTED_GRATUITY") - payment.getGratuity());
            payment.setTip(response.getLong("REQUESTED_TIP") - payment.getTip());

            processApproval(store, payment, response, contact);
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * Follows the chain of multi-transaction entries in the host data until one has status 00 or
     * 01, and returns that entry as JSON. Returns null when the chain runs out or any step throws.
     * If the first entry already has 00 or 01, it is returned re-serialized as it is.
     */
    public String getNextApproval(String hostData) {
        String result = null;
        
        try {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            Hashtable hash = mapper.readValue(hostData, Hashtable.class);
            Response response = new Response(hash);
                
            while(hash != null && 
                !response.getString("TRANSACTION_STATUS").equals("00") && 
                !response.getString("TRANSACTION_STATUS").equals("01")) {

                Map<String, Object> map = response.getMultiTranNext();
                if(map != null) {
                    // Each nested map is round-tripped through JSON so that it becomes a Hashtable
                    // that Response can wrap.
                    hash = mapper.readValue(mapper.writeValueAsString(map), Hashtable.class);
                    response = new Response(hash);
                } else {
                    // A null hash ends the loop and makes the method return null.
                    hash = null;
                }            
            }
            
            if(hash != null) {
                result = mapper.writeValueAsString(hash);
            }
        } catch(Exception e) {
            Log.e(e);
        }
        
        return result;
    }

    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Opens a tab for the base amount only; neither 105 nor the payment type in 002 is sent.
        Message message = new Message(new OpenTab());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Refund and force send the same 001 and 002 as sale, without field 105.
        Message message = new Message(new Refund());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("002", getPaymentType(payment.getType()));
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Force());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("002", getPaymentType(payment.getType()));
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // An authorize-only payment is treated as a tab: it is deleted rather than voided. Both
        // requests identify the original by its reference number in 006.
        Message message = new Message(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? new DeleteTab() : new Void());
        message.setString("006", payment.getReferenceNumber());
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        Message message = new Message(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? new CloseTab() : new TipAdjust());
        message.setString("006", payment.getReferenceNumber());
        if(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            message.setString("001", Long.toString(subTotal + surcharge + change));
        }
        message.setString("105", Long.toString(tip + gratuity));
        Response response = send(store, terminal, message);
        boolean result = true;
        
        switch(response.getString("TRANSACTION_STATUS")) {
            // On approval the new amounts are stored on the payment before processApproval runs.
            // Its 109 handling therefore sees the adjusted values, and any saved REQUESTED_
            // amounts reflect them.
            case "00":
            case "01":
                payment.setSubTotal(subTotal);
                payment.setSurcharge(surcharge);
                payment.setChange(change);
                payment.setGratuity(gratuity);
                payment.setTip(tip);
                processApproval(store, payment, response, contact);
                break;
            // The failure codes and the 401/402 message override below match processResponse.
            case "11":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "30":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Invalid ECR Parameter");
                break;
            case "31":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Battery Low");
                break;
            default:
                result = false;
        }
        
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }

        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }

        return result;
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Activation sends only the subtotal in 001, leaving surcharge and change out of the
        // amount.
        Message message = new Message(new Activation());
        message.setString("001", Long.toString(payment.getSubTotal()));
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Deactivation sends no fields. Unlike processResponse, only 00 counts as success here,
        // and an unlisted code still sets response code "1".
        boolean result = true;
        Message message = new Message(new Deactivation());
        Response response = send(store, terminal, message);

        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
                break;
            case "11":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "30":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Invalid ECR Parameter");
                break;
            case "31":
                result = false;
                payment.setResponseCode("1");
                payment.setResponseMsg("Battery Low");
                break;
            default:
                result = false;
                payment.setResponseCode("1");
        }

        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }

        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }

        return result;
    }

    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        boolean result = true;
        Message message = new Message(new RecallLast());
        Response response = send(store, terminal, message);

        switch(response.getString("TRANSACTION_STATUS")) {
            case "91":
                processApproval(store, payment, response, null);
                return result;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "30":
                payment.setResponseCode("1");
                payment.setResponseMsg("Invalid ECR Parameter");
                break;
            case "31":
                payment.setResponseCode("1");
                payment.setResponseMsg("Battery Low");
                break;
            default:
                payment.setResponseCode("1");
                break;
        }
        
        return false;
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Reload());
        message.setString("001", Long.toString(payment.getSubTotal()));
        Response response = send(store, terminal, message);

        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new CardBalanceInquiry());
        message.setString("002", getPaymentType(payment.getType()));
        Response response = send(store, terminal, message);

        return processResponse(store, payment, contact, response);
    }

   @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection lineItem) throws Exception {
        // None of the display or line-item removal calls can be carried out by this client; each
        // one throws.
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder record) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String title, byte[] bitmap) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        // Sessions and batch opening need no exchange with this terminal, so these report success
        // without sending anything.
        return true;
    }

    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection lineItem) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        return false;
    }

    @Override
    public boolean reprintLast(Store store, Terminal terminal, boolean customer, boolean merchant) throws Exception {
        // The customer copy is requested before the merchant copy, and the result is false if any
        // requested copy fails.
        boolean result = true;
        if(customer && !reprintLast(store, terminal, true)) {
            result = false;
        }
            
        // the merchant copy is only reprinted when the customer copy succeeded
        if(merchant && result && !reprintLast(store, terminal, false)) {
            result = false;
        }
        
        return result;
    }

    @Override
    public boolean supportsUnregister() {
        return false;
    }

    @Override
    public boolean supportsRegister() {
        return false;
    }

    @Override
    public boolean supportsReset() {
        return false;
    }

    /**
     * The reprint flag picks the copy in field 050: true sends "0" for the customer copy and false
     * sends "1" for the merchant copy. Only status 00 counts as success, and no payment is
     * updated.
     */
    private boolean reprintLast(Store store, Terminal terminal, boolean reprint) throws Exception {
        Message message = new Message(new ReprintLast());
        message.setString("050", reprint ? "0" : "1");
        Response response = send(store, terminal, message);

        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
                return true;
        }
        
        return false;
    }

    /**
     * Maps a payment type to field 002. Authorize-only and credit share "2", and any other type
     * gives null.
     */
    private String getPaymentType(int type) {
        switch(type) {
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
            case Payment.PAYMENT_CREDIT:
                return "2";
            case Payment.PAYMENT_DEBIT:
                return "1";
            case Payment.PAYMENT_GIFT:
                return "3";
        }
        
        return null;
    }

    /**
     * Connection callback that hands the streams to send. Each callback stores or clears them and
     * wakes the thread waiting in send, whose lock on this object surrounds the connect call.
     */
    class Socket extends SocketConnection {
        /**
         * Set by connectionEstablished. It is null before connecting and after an error or close.
         */
        private InputStream inputStream;
        private OutputStream outputStream;

        public Socket(int timeout) {
            super(timeout);
        }

        @Override
        public synchronized void connectionError(int errorCode, String message) {
            inputStream = null;
            outputStream = null;
            notify();
        }

        @Override
        public synchronized void connectionEstablished(InputStream in, OutputStream out) {
            inputStream = in;
            outputStream = out;
            notify();
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }

        /**
         * Closes only the input stream, and only when connected, then drops both references; send
         * closes the output stream itself before calling this.
         */
        public synchronized void close() {
            if(isConnected()) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e(ex);
                }
                
                inputStream = null;
                outputStream = null;
            }
        }
    
    }
}
