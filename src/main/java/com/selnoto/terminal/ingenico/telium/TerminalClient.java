/*
 * Drives a payment terminal over a plain socket connection. Each payment operation builds a
 * Message around a transaction-type object, fills numbered fields such as 001 (amount) and 002
 * (payment type), and hands it to send, which writes the bytes, reads one Response and closes the
 * connection. The caller then switches on the response's TRANSACTION_STATUS, where "00" and "01"
 * mean approval for most operations, and either copies approval fields into the Payment through
 * processApproval or sets a failure code and message. Every call opens its own connection, so no
 * connection state is kept between operations. Adjust and the display and line-item calls throw,
 * while opening a batch and the session calls return true without contacting the terminal.
 */
package com.selnoto.terminal.ingenico.telium;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.CreditCard;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TreeMap;

public class TerminalClient extends TerminalClientAdapter {
        
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }

    /**
     * Serializes the message, opens a fresh connection, writes the request and reads a single
     * Response, then closes everything. A failure to connect, write or read propagates as an
     * exception, while errors raised while closing are only logged.
     */
    private Response send(Store store, Terminal posTerminal, Message message) throws Exception {
        // The connect timeout comes from the payment terminal settings; the Socket object is both
        // the connect callback target and the monitor that this method waits on.
        Socket socket = new Socket(paymentTerminal.getConnectTimeout());
        Response response;
        
        try {
            // The whole request is built in memory first, so the exact bytes can be logged in
            // debug mode and then sent in one write.
            ByteArrayOutputStream baostream = new ByteArrayOutputStream();
            message.write(baostream);
            if (paymentTerminal.isDebug()) {
                Log.p("Request: " + new String(baostream.toByteArray()));
            }
            
            // connect is asynchronous and reports back through connectionEstablished or
            // connectionError. Both are synchronized on this same object, so a callback on another
            // thread cannot reach its notify until wait releases the lock, and the wake-up is not
            // lost.
            synchronized (socket) {
                com.codename1.io.Socket.connect(paymentTerminal.getIp(), paymentTerminal.getPort(), socket);
                socket.wait();
            }
            // After an error callback the streams are null; this check turns a failed or timed-out
            // connect into an exception before either stream is used.
            if (!socket.isConnected()) {
                throw new Exception("Connect timeout.");
            }
            InputStream stream = socket.getInputStream();
            OutputStream ostream = socket.getOutputStream();
            response = new Response();
            // The inner finally closes both streams whether the write and read succeeded or not; a
            // failure while closing is logged and does not hide the response.
            try {
                ostream.write(baostream.toByteArray());
                response.read(stream);
            } finally {
                try {
                    if (ostream != null) {
                        ostream.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
            // Debug logging prints every response field by name, casting each enumerated field
            // name to String.
            if (paymentTerminal.isDebug()) {
                Log.p("Response: ");
                Enumeration e = response.getFields();
                while (e.hasMoreElements()) {
                    String name = (String)e.nextElement();
                    Log.p(name + ": " + response.getString(name));
                }
            }        
        } finally {
            try {
                socket.close();
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        
        // The returned response is fully read and its connection already closed.
        return response;
    }

    @Override
    public Status closeBatch(Store store, Terminal posTerminal, TreeMap<String, Payment> payments) throws Exception {
        // Closing a batch is always handled as a forced settlement.
        return forceCloseBatch(store, posTerminal, payments);
    }
    
    @Override
    public Status forceCloseBatch(Store store, Terminal posTerminal, TreeMap<String, Payment> payments) throws Exception {
        Status status = new Status();
        
        // The settlement request is sent with no fields set.
        Message message = new Message(new Settlement());
        Response response = send(store, posTerminal, message);

        // A null status here would make the string switch throw NullPointerException.
        String code = response.getString("TRANSACTION_STATUS");

        // Only codes 11, 12 and 16 set an error on the returned Status; 00, 01, 13, 14 and any
        // other code leave it as constructed.
        switch (code) {
            case "00":
                break;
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
            default:
                
        }
        
        return status;
    }

    /**
     * Maps the terminal's code to the card type stored on the payment. Any code not listed,
     * including an empty one, becomes CreditCard.OTHER.
     */
    private int getCardType(String name) {
        int retCardType;
        
        // name must not be null, since toUpperCase is called on it; the listed codes are all
        // digits, so upper-casing does not change them.
        name = name.toUpperCase();
        
        switch (name) {
            case "03":
                retCardType = CreditCard.AMEX;
                break;
            case "04":
                retCardType = CreditCard.DINERS;
                break;
            case "02":
                retCardType = CreditCard.MASTER_CARD;
                break;
            case "01":
                retCardType = CreditCard.VISA;
                break;
            case "05":
                retCardType = CreditCard.DISCOVER;
                break;
            case "409":
                retCardType = CreditCard.CARTE_BLANCHE;
                break;
            case "06":
                retCardType = CreditCard.JCB;
                break;
            default:
                retCardType = CreditCard.OTHER;
        }
        
        return retCardType;
    }

    /**
     * Codes map as 0→SWIPE, 1→CHIP, 2→TAP, 3→MANUAL, 4→CHIP_FALLBACK_TO_SWIPE (5),
     * 5→CHIP_FALLBACK_TO_MANUAL (4), 6→CARD_NOT_PRESENT_MANUAL. Note that 4 and 5 cross over. Any
     * other code, like 3, becomes MANUAL.
     */
    private int getCardEntryMode(String mode) {
        int carEntryMode;
        
        switch (mode) {
            case "0":
                carEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            case "1":
                carEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
                break;
            case "2":
                carEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            // Code 4 gives CHIP_FALLBACK_TO_SWIPE and code 5 gives CHIP_FALLBACK_TO_MANUAL,
            // matching the constant names.
            case "4":
                carEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE;
                break;
            case "5":
                carEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL;
                break;
            case "6":
                carEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL;
                break;
            // Code 3 and every unlisted code, including an empty string, give MANUAL; a null mode
            // would throw in the switch.
            case "3":
            default:
                carEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        }
        
        return carEntryMode;
    }

    /**
     * Requests a sale for the payment's total and type and returns true only when the terminal
     * reports "00" or "01". On those codes the approval fields are copied onto the payment.
     */
    @Override
    public boolean sale(Store store, Terminal posTerminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Sale());
        // Field 001 carries subtotal plus surcharge plus change as a decimal integer string; for
        // example 1000 + 50 + 200 is sent as "1250".
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        // Field 002 carries the payment type code chosen by getPaymentType.
        message.setString("002", getPaymentType(payment.getType()));
        
        Response response = send(store, posTerminal, message);
        String code = response.getString("TRANSACTION_STATUS");
        boolean done = false;
        
        // Failures set response code "1" and a fixed message; a code outside the listed ones
        // leaves the response code as it was and done false.
        switch (code) {
            case "00":
            case "01":
                done = true;
                processApproval(store, payment, response, contact);
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            default:
               
        }
        
        // Text supplied by the terminal overrides the fixed message, even after an approval. A
        // non-empty 401 replaces it, then a non-empty 402 replaces that, so 402 wins when both are
        // present.
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return done;
    }

    /**
     * Marks the payment approved with response code "0" and copies reference (112), approval
     * (400), number (302), card type (300) and entry mode (306) from the response. Fields 300 and
     * 306 are translated by getCardType and getCardEntryMode.
     */
    private void processApproval(Store store, Payment payment, Response response, Contact contact) {
        payment.setResponseCode("0");
        payment.setReferenceNumber(response.getString("112"));
        payment.setApproval(response.getString("400"));
        payment.setNumber(response.getString("302"));
        payment.setCardType(getCardType(response.getString("300")));
        payment.setCardEntryMode(getCardEntryMode(response.getString("306")));
        // Field 109, when non-empty, is parsed as a long and applied through
        // Payment.applyApprovedAmount; a non-numeric value throws NumberFormatException.
        if (!response.getString("109").isEmpty()) {
            Payment.applyApprovedAmount(store, payment, Long.parseLong(response.getString("109")));
        }
        // Field 409 sets the card balance the same way; both parses skip empty fields, so an
        // absent value leaves the payment's amount and balance unchanged.
        if (!response.getString("409").isEmpty()) {
            payment.setBalance(Long.parseLong(response.getString("409")));                        
        }
    }

    @Override
    public boolean authorize(Store store, Terminal posTerminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new PreAuth());
        // Same amount sum as in sale, so for example 1000 + 0 + 0 is sent as "1000".
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        
        Response response = send(store, posTerminal, message);
        String code = response.getString("TRANSACTION_STATUS");
        boolean done = false;
        
        switch (code) {
            case "00":
            case "01":
                done = true;
                processApproval(store, payment, response, contact);
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            default:
                payment.setResponseCode("1");
               
        }
        
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return done;
    }

    @Override
    public boolean refund(Store store, Terminal posTerminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Refund());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("002", getPaymentType(payment.getType()));
        
        Response response = send(store, posTerminal, message);
        String code = response.getString("TRANSACTION_STATUS");
        boolean done = false;
        
        switch (code) {
            case "00":
            case "01":
                done = true;
                processApproval(store, payment, response, contact);
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            default:
                payment.setResponseCode("1");
               
        }
        
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return done;
    }
    
    @Override
    public boolean force(Store store, Terminal posTerminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Force());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("002", getPaymentType(payment.getType()));
        
        Response response = send(store, posTerminal, message);
        String code = response.getString("TRANSACTION_STATUS");
        boolean done = false;
        
        switch (code) {
            case "00":
            case "01":
                done = true;
                processApproval(store, payment, response, contact);
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            default:
                payment.setResponseCode("1");
               
        }
        
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return done;
    }

    @Override
    public boolean cancel(Store store, Terminal posTerminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Void());
        Response response = send(store, posTerminal, message);
        String code = response.getString("TRANSACTION_STATUS");
        boolean done = false;
        
        // Unlike the other operations, failures store the terminal's own status code ("11", "12"
        // and so on) as the response code, and success sets only code "0" without copying approval
        // fields.
        switch (code) {
            case "00":
                done = true;
                payment.setResponseCode("0");
                break;
            case "11":
                payment.setResponseCode("11");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("12");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("13");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("14");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("16");
                payment.setResponseMsg("Declined By Merchant");
                break;
            default:
                payment.setResponseCode("1");
               
        }
        
        // 402 is preferred and 401 is used only when 402 is empty, which gives the same precedence
        // as the other operations.
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        } else if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }

        return done;
    }

    @Override
    public boolean adjust(Store store, Terminal posTerminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal posTerminal) {
        return false;
    }
    @Override
    public boolean activate(Store store, Terminal posTerminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Activation());
        message.setString("001", Long.toString(payment.getSubTotal()));
        
        Response response = send(store, posTerminal, message);
        String code = response.getString("TRANSACTION_STATUS");
        boolean done = false;
        
        switch (code) {
            case "00":
            case "01":
                done = true;
                processApproval(store, payment, response, contact);
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            default:
                payment.setResponseCode("1");
               
        }

        
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return done;
    }

    @Override
    public boolean deactivate(Store store, Terminal posTerminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Deactivation());
        Response response = send(store, posTerminal, message);
        String code = response.getString("TRANSACTION_STATUS");
        boolean done = false;
        
        switch (code) {
            case "00":
                done = true;
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            default:
                payment.setResponseCode("1");
               
        }

        
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return done;
    }

    @Override
    public boolean recallLast(Store store, Terminal posTerminal, Payment payment) throws Exception {
        Message message = new Message(new RecallLast());
        Response response = send(store, posTerminal, message);

        return (response.getString("TRANSACTION_STATUS").equals("91"));
    }
    
    @Override
    public boolean openBatch(Store store, Terminal posTerminal) throws Exception {
        return true;
    }
    @Override
    public boolean addBalance(Store store, Terminal posTerminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Reload());
        message.setString("001", Long.toString(payment.getSubTotal()));
        
        Response response = send(store, posTerminal, message);
        String code = response.getString("TRANSACTION_STATUS");
        boolean done = false;
        
        switch (code) {
            case "00":
            case "01":
                done = true;
                processApproval(store, payment, response, contact);
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            default:
                payment.setResponseCode("1");
               
        }
        
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return done;
    }

    @Override
    public boolean getBalance(Store store, Terminal posTerminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new CardBalanceInquiry());
        message.setString("002", getPaymentType(payment.getType()));
        
        Response response = send(store, posTerminal, message);
        String code = response.getString("TRANSACTION_STATUS");
        boolean done = false;
        
        switch (code) {
            case "00":
            case "01":
                done = true;
                processApproval(store, payment, response, contact);
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            default:
                payment.setResponseCode("1");
               
        }

        
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return done;
     }

    @Override
    public boolean displayLineItem(Store store, Terminal posTerminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal posTerminal, CustomerOrder customerOrder) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayBitmap(Store store, Terminal posTerminal, String name, byte[] data) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayReset(Store store, Terminal posTerminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItem(Store store, Terminal posTerminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal posTerminal) throws Exception {
        throw new Exception("Not supported yet.");
    }

    /**
     * Maps the payment type to the code sent in 002: debit→"1", credit or authorize-only→"2",
     * gift→"3". Any other type gives null.
     */
    private String getPaymentType(int type) {
        switch (type) {
            case Payment.PAYMENT_DEBIT:
                return "1";
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                return "2";
            case Payment.PAYMENT_GIFT:
                return "3";
            default:
                return null;
        }
    }    

    @Override
    public boolean startSession(Store store, Terminal posTerminal) throws Exception {
        return true;
    }

    @Override
    public boolean endSession(Store store, Terminal posTerminal) throws Exception {
        return true;
    }
    
    
    /*****************************************
     * Class to implement a basic connection.
     *****************************************/
    class Socket extends SocketConnection {
        
        /**
         * Streams handed over by connectionEstablished; null before the connect succeeds, after an
         * error and after close.
         */
        private InputStream stream;
        private OutputStream ostream;
        
        public Socket(int connectTimeout) {
            super(connectTimeout);
        }
        
        @Override
        public synchronized void connectionError(int errorCode, String message) {
            stream = null;
            ostream = null;
            notify();
        }
        
        @Override
        public synchronized void connectionEstablished(InputStream is, OutputStream os) {
            this.stream = is;
            this.ostream = os;
            notify();
        }
        
        public InputStream getInputStream() {
            return stream;
        }

        public OutputStream getOutputStream() {
            return ostream;
        }
        
        /**
         * Closes the input stream only while connected and drops both references; send closes the
         * output stream itself before calling this.
         */
        public synchronized void close() {
            if (isConnected()) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Log.e(ex);
                }
                stream = null;
                ostream = null;
            }
        }
    }    
}
