/*
 * Runs gift card operations against a remote processor for a terminal and keeps a per-batch
 * archive of approved requests on disk. Each operation validates the terminal settings, looks up
 * the open batch for the terminal's mid, and locks on that batch id. It then builds a request
 * Message, sends it over HTTP, and turns the XML reply into a PaymentCardDataResponse. Approved
 * requests, except balance inquiries, are saved under their reference number, and later
 * adjustments and voids are attached to that saved request as children. Settlement reads the saved
 * requests back, checks them against the client's references and the processor's report, and then
 * closes the batch. openBatch must run before any other operation, because without an open batch
 * getBatchId throws and the operation fails.
 */
package com.selnoto.host.valutec;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.system.NativeLookup;
import com.codename1.util.Base64;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.host.GiftHandler;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;
import com.selnoto.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Implements the GiftHandler operations on top of the batch map, archive folder and message
 * persistence inherited from PaymentHandlerAdapter.
 */
public class PaymentHandler extends PaymentHandlerAdapter implements GiftHandler {

    /**
     * These processor transaction types are written into the TransactionType field; AUTHORIZE and
     * SALE hold the same value, so an authorize is sent and totalled exactly like a sale.
     */
    private static String ACTIVATE = "Activation";
    private static String ADD_BALANCE = "AddValue";
    private static String AUTHORIZE = "Sale";
    private static String GET_BALANCE = "Balance";
    private static String SALE = "Sale";
    private static String TRANSFER_BALANCE = "Replace";

    /**
     * Native date formatter shared by every call; setParams gives it its pattern, and the remote
     * getTransactions resets its time zone before each report request.
     */
    private final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);

    {
        // Runs before either constructor body, so both constructors get the same settings file,
        // serial parameter and host name; nativeFormatter is declared above this block and is
        // therefore already set when setParams uses it.
        setParams();
    }

    public PaymentHandler() {
    }

    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
    }

    private void setParams() {
        settings = "ValutecPaymentHandler.phn";
        serialParam = "HOST_VALUTEC_TID";
        hostName = "valutec";
        // The quoted '%20' is emitted literally, a percent-encoded space between the date and the
        // millisecond time used in report requests.
        nativeFormatter.setPattern("MM/dd/yyyy'%20'HH:mm:ss.SSS");
    }
    
    /**
     * Returns the batch already open for this mid, or creates, persists and registers a new one;
     * synchronized so two callers can't both open a batch for the same mid.
     */
    public synchronized String openBatch(Signature signature, Map<String, String> terminal) throws IOException {
        String mid = terminal.get("HOST_VALUTEC_MID");
        String batch = null;
        try {
            batch = getBatchId(mid);
        } catch (BatchNotFoundException ex) {
            try {
                batch = newBatchId(settings, mid);
                saveBatch(hostName, batch, mid, terminal);
                batches.put(mid, batch);
            } catch (Exception e) {
                Log.e(e);
                // Every failure while opening is reported as an IOException that carries only the
                // original message; the stack trace goes to the log.
                throw new IOException(e.getMessage());
            }
        }
        return batch;
    }
    
    /**
     * Settles the open batch for the terminal's mid after reconciling locally archived requests
     * with the client's references and, when there is something to compare, with the processor's
     * report.
     */
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> terminal, ArrayList<String> archiveReferences) throws PublicKeyMismatchException {
        PaymentCardDataResponse cardDataResponse = new PaymentCardDataResponse();
        String mid = terminal.get("HOST_VALUTEC_MID");
        try {
            validate(signature, terminal);

            String batch = getBatchId(mid);
            synchronized (batch) {
                
                // The id was read before the lock was taken, so a concurrent close may already
                // have removed it; this check turns that case into an error instead of working on
                // a closed batch.
                if(isClosed(batch)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                Vector messagesToDelete = new Vector();
                int refNumber = getReferenceNumber(settings, hostName, batch, mid, false);
                String exceptionMessage = "";
                boolean needToSettle = false;
                
                TreeSet<Date> allTransactionDates = new TreeSet<>();
                // Builds the net amount per card from the archived requests and collects their
                // dates; it also throws if any payment is unaccounted for, and fills
                // messagesToDelete with references found only in the archive.
                HashMap<String, Long> localCardData = getTransactions(terminal, batch, mid, archiveReferences, messagesToDelete, allTransactionDates);
                HashMap<String, Long> remoteCardData = null;
                
                // The report request below needs at least one transaction date, because it starts
                // from the earliest one; skipping it for an empty batch avoids asking for a report
                // with no start.
                if (localCardData.isEmpty() || Boolean.parseBoolean(terminal.get("HOST_VALUTEC_FORCE_CLOSE"))) {
                    //Nothing to compare, the batch is closed as empty
                } else {
                    //Compare with the processor's transactions to find card amounts that still differ
                    remoteCardData = getTransactions(terminal, allTransactionDates);
                    // Cards whose local and remote totals differ are only logged below; the batch
                    // is closed whether or not any differences are found.
                    HashMap<String, Long> transactionsToSettle = getSettlementTransactions(localCardData, remoteCardData);
                    StringBuilder notSetteledCards = new StringBuilder();
                    if (!transactionsToSettle.isEmpty()) {
                        for (String cardNumber : transactionsToSettle.keySet()) {
                            Message req = new Message(new Request());
                            Long amount = transactionsToSettle.get(cardNumber);
                            notSetteledCards.append("Card Number: ").append(cardNumber).append(" Amount to settle: ").append(Formatter.formatAmount(amount)).append("\n");
                        }
                        if (notSetteledCards.length() > 0) {
                            Log.p("Failed to settle the following cards \n" + notSetteledCards.toString());
                        }
                    }
                    // Set whenever the processor comparison ran, which selects the "will auto
                    // settle" message rather than the empty-batch message.
                    needToSettle = true;
                }
                if (needToSettle) {
                    try {
                        // The final flag tells the adapter whether any archive-only references
                        // were collected; a NonCriticalException still lets the close complete and
                        // is passed back as a non-critical message.
                        closeBatch(hostName, batch, mid, messagesToDelete.isEmpty());
                    } catch (NonCriticalException ex) {
                        exceptionMessage = ex.getMessage();
                    }
                    // Removing the mid is what makes later operations fail in getBatchId until
                    // openBatch is called again.
                    batches.remove(mid);
                    cardDataResponse.setProcessed(true);
                    cardDataResponse.setCode("0");
                    cardDataResponse.setMessage("Batch will auto settle");
                    cardDataResponse.setRefNumber(Integer.toString(refNumber));
                    cardDataResponse.setNonCriticalErrorMessage(exceptionMessage);
                } else {
                    try {
                        closeBatch(hostName, batch, mid, messagesToDelete.isEmpty());
                    } catch (NonCriticalException ex) {
                        exceptionMessage = ex.getMessage();
                    }
                    batches.remove(mid);
                    cardDataResponse.setProcessed(true);
                    cardDataResponse.setCode("0");
                    cardDataResponse.setMessage("Batch was empty, auto settled");
                    cardDataResponse.setRefNumber(Integer.toString(refNumber));
                    cardDataResponse.setNonCriticalErrorMessage(exceptionMessage);
                }
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (BatchNotFoundException e) {
            cardDataResponse.setProcessed(true);
            cardDataResponse.setCode(equalsArchiveReferences(hostName, mid, archiveReferences) ? "0" : "1");
            cardDataResponse.setMessage(e.getMessage());
            return cardDataResponse;
        } catch (Exception e) {
            Log.e(e);
            cardDataResponse.setProcessed(false);
            cardDataResponse.setCode("1");
            cardDataResponse.setMessage("Unable to process settlement (" + e.getMessage() + ")");
        }
        return cardDataResponse;
    }

    /**
     * The operations below differ only in the processor type and the client type string they pass
     * to capture.
     */
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(SALE, signature, terminal, paymentCardData, "sale");
    }

    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(AUTHORIZE, signature, terminal, paymentCardData, "authorize");
    }

    /**
     * Changes the total of an earlier sale or add-value, identified by its reference number, by
     * sending only the difference as a new Sale or AddValue.
     */
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse cardDataResponse = new PaymentCardDataResponse();
        try {
            validate(signature, terminal);
            String mid = terminal.get("HOST_VALUTEC_MID");
            String batch = getBatchId(mid);
            synchronized (batch) {
                if(isClosed(batch)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                if (!paymentCardData.getRefNumber().isEmpty()) {
                    int refNumber = Integer.parseInt(paymentCardData.getRefNumber());
                    Message resp = new Message();
                    // Loads the archived request for this reference, including any earlier
                    // adjustments stored as child messages.
                    load(resp, archive + "valutec_batch_" + mid + "_" + batch + "_req_" + refNumber + ".phn");

                    // A net total of zero means an earlier void already balanced this transaction
                    // out, so nothing is sent.
                    if (getTotal(resp) == 0) {
                        cardDataResponse.setProcessed(true);
                        cardDataResponse.setCode("0");
                        cardDataResponse.setMessage("Transaction was previously voided.");
                        cardDataResponse.setRefNumber(Integer.toString(refNumber));
                    } else if (resp.getValue("TransactionType").equals(SALE) || resp.getValue("TransactionType").equals(ADD_BALANCE)) {
                        long newTotal = paymentCardData.getTip() + paymentCardData.getSubTotal();
                        // getTotal is positive for sales and negative for add-values, so the sign
                        // is flipped for an add-value to compare magnitudes. Example: a sale of
                        // 1000 with an earlier +200 adjustment has oldTotal 1200; a new total of
                        // 1500 gives an adjustment of 300.
                        long oldTotal = resp.getValue("TransactionType").equals(SALE) ? getTotal(resp) : -getTotal(resp);
                        long adjusment = newTotal - oldTotal;
                        // When the difference is zero no request is sent, and the response stays
                        // as freshly constructed.
                        if (adjusment != 0) {
                            Message req = new Message(new Request());
                            String adjustment = Formatter.formatAmount(Math.abs(adjusment), false);
                            // On a sale, a positive difference charges more (Sale) and a negative
                            // or zero one gives value back (AddValue); on an add-value it is the
                            // other way round. Example: an add-value of 1000 raised to 1300 sends
                            // AddValue 300.
                            String transactionType = resp.getValue("TransactionType").equals(SALE) ?
                                    (adjusment <= 0 ? ADD_BALANCE : SALE) :
                                    (adjusment > 0 ? ADD_BALANCE : SALE);
                            loadMessage(req, terminal, "adjust", transactionType, adjustment, (String)resp.getValue("CardNumber"));
                            // Passing oldTotal means that, when the processor reports a different
                            // amount used, the approved amount is the old total plus that amount.
                            cardDataResponse = process(refNumber, terminal, req, oldTotal);
                            if(cardDataResponse.getCode().equals("0")) {
                                // The approved adjustment is stored as a child of the original and
                                // saved under the same reference, so later adjustments, voids and
                                // settlement see the new net total.
                                resp.addMessage(req);
                                saveMessage(hostName, batch, mid, resp, refNumber, false);
                            }
                        }
                    } else {
                        cardDataResponse.setProcessed(true);
                        cardDataResponse.setCode("0");
                        cardDataResponse.setMessage("Transaction cannot be adjusted");
                        cardDataResponse.setRefNumber(Integer.toString(refNumber));
                    }
                }
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            cardDataResponse.setProcessed(false);
            cardDataResponse.setCode("1");
            cardDataResponse.setMessage("Unable to process adjust (" + ex.getMessage() + ")");
            cardDataResponse.setRefNumber("0");
        }
        return cardDataResponse;

    }

    /**
     * A refund is sent as an AddValue, putting the amount back on the card.
     */
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(ADD_BALANCE, signature, terminal, paymentCardData, "refund");
    }

    /**
     * Voids an earlier sale, add-value or activation by sending the opposite type for its current
     * net amount.
     */
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse cardDataResponse = new PaymentCardDataResponse();
        try {
            validate(signature, terminal);
            String mid = terminal.get("HOST_VALUTEC_MID");
            String batch = getBatchId(mid);
            synchronized (batch) {
                if(isClosed(batch)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                if (!paymentCardData.getRefNumber().isEmpty()) {
                    int refNumber = Integer.parseInt(paymentCardData.getRefNumber());
                    Message resp = new Message(new Request());
                    load(resp, archive + "valutec_batch_" + mid + "_" + batch + "_req_" + refNumber + ".phn");

                    // Unlike adjust, an already voided transaction is reported with code "1".
                    if (getTotal(resp) == 0) {
                        cardDataResponse.setProcessed(true);
                        cardDataResponse.setCode("1");
                        cardDataResponse.setMessage("Transaction was previously voided.");
                        cardDataResponse.setRefNumber(Integer.toString(refNumber));
                    } else if (resp.getValue("TransactionType").equals(SALE) || resp.getValue("TransactionType").equals(ADD_BALANCE)
                        || resp.getValue("TransactionType").equals(ACTIVATE)) {
                        Message req = new Message(new Request());
                        String adjustment;
                        // A sale is reversed with AddValue; an add-value or activation is reversed
                        // with Sale, which takes the value back off the card.
                        String transactionType = resp.getValue("TransactionType").equals(SALE) ? ADD_BALANCE : SALE;
                        // With earlier adjustments present, the net total is used, made positive
                        // for either direction. Example: a sale of 1000 adjusted by +200 has a
                        // total of 1200, so AddValue 1200 is sent; without children the stored
                        // Amount string is reused.
                        if(resp.getMessages().iterator().hasNext()) {
                            adjustment = Formatter.formatAmount(transactionType.equals(SALE) ? -getTotal(resp) : getTotal(resp), false);
                        } else {
                            adjustment = (String) resp.getValue("Amount");
                        }
                        if(transactionType.equals(SALE)) {
                            // Taking value back requires enough balance, so the stored plain card
                            // number is encrypted with the public key and Base64 encoded into the
                            // form that capture decrypts, and a balance inquiry is run first.
                            paymentCardData.setNumber(Base64.encode(Security.encrypt(Security.getInstance().getPublicKey(), ((String)resp.getValue("CardNumber")).getBytes())));
                            Long balance = getBalance(signature, terminal, paymentCardData).getBalance();
                            // A missing balance is treated as zero, so the void is refused with
                            // "Not enough funds".
                            if(balance == null || balance < Formatter.parseAmount(adjustment)) {
                                throw new Exception("Not enough funds, Balance: " + Formatter.formatAmount(balance == null ? 0L : balance));
                            }
                        }
                        loadMessage(req, terminal, "cancel", transactionType, adjustment, (String)resp.getValue("CardNumber"));
                        cardDataResponse = process(refNumber, terminal, req);
                        if(cardDataResponse.getCode().equals("0")) {
                            // As in adjust, the reversal is kept as a child, which brings the
                            // saved net total to zero and makes any later void or adjust see it as
                            // already voided.
                            resp.addMessage(req);
                            saveMessage(hostName, batch, mid, resp, refNumber, false);
                        }

                    } else {
                        cardDataResponse.setProcessed(true);
                        cardDataResponse.setCode("1");
                        cardDataResponse.setMessage("Transaction cannot be voided.");
                        cardDataResponse.setRefNumber(Integer.toString(refNumber));
                    }
                }
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            cardDataResponse.setProcessed(false);
            cardDataResponse.setCode("1");
            cardDataResponse.setMessage("Unable to process void (" + ex.getMessage() + ")");
            cardDataResponse.setRefNumber("0");
        }
        return cardDataResponse;
    }

    /**
     * Card registration is not supported by this handler and always fails.
     */
    public PaymentCardDataResponse register(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData) throws IOException, PublicKeyMismatchException {
        throw new IOException("Not supported yet.");
    }

    public PaymentCardDataResponse activate(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(ACTIVATE, signature, terminal, paymentCardData, "activate");        
    }

    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(ADD_BALANCE, signature, terminal, paymentCardData, "addBalance");        
    }

    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(GET_BALANCE, signature, terminal, paymentCardData, "getBalance");        
    }

    /**
     * Moves the balance of one card to another with a Replace request; the result is returned
     * directly and is never archived, so settlement never counts it.
     */
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> terminal, PaymentCardData oldCard, PaymentCardData newCard) throws PublicKeyMismatchException {
        PaymentCardDataResponse cardDataResponse = new PaymentCardDataResponse();
        try {
            validate(signature, terminal);
            String mid = terminal.get("HOST_VALUTEC_MID");
            String batch = getBatchId(mid);
            synchronized (batch) {
                if(isClosed(batch)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                Message req = new Message(new Request());
                int refNumber = getReferenceNumber(settings, hostName, batch, mid, false);
                // Card numbers arrive client-encrypted and Base64 encoded; a missing number is
                // passed on as null.
                String oldCardNumberToSend = oldCard.getNumber() != null ? decryptClientDataToString(Base64.decode(oldCard.getNumber().getBytes())) : null;
                String newCardNumberToSend = newCard.getNumber() != null ? decryptClientDataToString(Base64.decode(newCard.getNumber().getBytes())) : null;
                loadMessage(req, terminal, "transferBalance", TRANSFER_BALANCE, "", oldCardNumberToSend, newCardNumberToSend);
                return process(refNumber, terminal, req);
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            cardDataResponse.setProcessed(false);
            cardDataResponse.setCode("1");
            // Prefixing with an empty string turns a null exception message into the text "null"
            // instead of failing.
            cardDataResponse.setMessage("" + ex.getMessage());
        }
        return cardDataResponse;
    }
    /**
     * Looks up the open batch id for a mid; an absent entry means the batch was closed or never
     * opened.
     */
    private String getBatchId(String mid) throws BatchNotFoundException {
        if(!batches.containsKey(mid)){
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return (String) batches.get(mid);
    }
    /**
     * Shared path for the single-request operations: it validates, locks the batch, decrypts the
     * card number, sends the request and archives it when approved.
     */
    private PaymentCardDataResponse capture(String transactionType, Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData, String selnotoType) throws PublicKeyMismatchException {
        PaymentCardDataResponse cardDataResponse = new PaymentCardDataResponse();
        try {
            validate(signature, terminal);
            String mid = terminal.get("HOST_VALUTEC_MID");
            String batch = getBatchId(mid);
            synchronized (batch) {
                if(isClosed(batch)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                Message req = new Message(new Request());
                // This overload of getReferenceNumber is called without the extra flag used in
                // closeBatch and transferBalance.
                int refNumber = getReferenceNumber(settings, hostName, batch, mid);
                String cardNumberToSend = null;
                // The amount charged is subtotal plus tip, both in the integer units that
                // Formatter.formatAmount renders.
                long total = paymentCardData.getSubTotal() + paymentCardData.getTip();
                if(paymentCardData.getTrack2() != null) {
                    decryptClientDataToBytes(Base64.decode(paymentCardData.getTrack2().getBytes()));
                }
                cardNumberToSend = paymentCardData.getNumber() != null ? decryptClientDataToString(Base64.decode(paymentCardData.getNumber().getBytes())) : null;
                loadMessage(req, terminal, selnotoType, transactionType, Formatter.formatAmount(total, false), cardNumberToSend);
                cardDataResponse = process(refNumber, terminal, req);
                // Balance inquiries are not archived, so they never enter settlement totals or
                // become targets of adjust or cancel.
                if(cardDataResponse.getCode().equals("0") && !transactionType.equals(GET_BALANCE)) {
                    saveMessage(hostName, batch, mid, req, refNumber, false);
                }
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception e) {
            Log.e(e);
            cardDataResponse.setProcessed(false);
            cardDataResponse.setCode("1");
            cardDataResponse.setMessage("" + e.getMessage());
        }
        return cardDataResponse;
    }

    /**
     * Sends a request as a URL built from the configured base address and returns the parsed XML
     * root; every failure, including an empty reply, is rethrown as a single "Unable to connect"
     * exception.
     */
    private Element send(final Map<String, String> terminal, Message req) throws Exception {
        // A missing timeout setting is kept as -1, which means the connection's default timeout is
        // left unchanged.
        int connTimeout = terminal.get("HOST_VALUTEC_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(terminal.get("HOST_VALUTEC_CONNECT_TIMEOUT"));
        int readTimeout = terminal.get("HOST_VALUTEC_READ_TIMEOUT") == null ? -1 : Integer.parseInt(terminal.get("HOST_VALUTEC_READ_TIMEOUT"));
        try {
            // The false argument makes this a non-POST request, so the fields travel in the URL
            // produced by getURL.
            ConnectionRequest connReq = new ConnectionRequest(req.getURL(terminal.get("HOST_VALUTEC_URL")), false) {

                byte[] responseData = null;
                String errorMsg = null;

                @Override
                protected void readResponse(InputStream is) throws IOException {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // Reads the whole body one byte at a time until end of stream; an empty body
                    // is treated as an error.
                    while (true) {
                        int ch = is.read();
                        if (ch == -1) {
                            break;
                        }
                        bo.write(ch);
                    }
                    String resp = bo.toString();
                    if (resp == null || resp.length() == 0) {
                        throw new IOException("No response data received");
                    }
                    if (PaymentHandler.this.debug) {
                        Log.p("Response:" + resp);
                        Log.p("");
                    }
                    responseData = resp.getBytes();
                }

                @Override
                public byte[] getResponseData() {
                    return responseData;
                }

                @Override
                public int getResponseCode() {
                    // The status reported here depends only on whether a body was read, 200 if it
                    // was and 0 if not, so the check in send tests for a non-empty reply.
                    return responseData == null || responseData.length == 0 ? 0 : 200;
                }

                @Override
                public String getResponseErrorMessage() {
                    return errorMsg;
                }
            };
            if (connTimeout != -1) {
                connReq.setTimeout(connTimeout);
            }
            if (readTimeout != -1) {
                connReq.setTimeout(readTimeout);
            }
            connReq.addExceptionListener(ev -> {
            });
            // Blocks the calling thread until the request finishes, which is why the response can
            // be read right after.
            NetworkManager.getInstance().addToQueueAndWait(connReq);

            if (connReq.getResponseCode() != 200) {
                throw new Exception();
            }

            byte[] data = connReq.getResponseData();
            XMLParser parser = new XMLParser();
            // Case-sensitive parsing keeps element names such as Authorized and CardAmountUsed
            // matching exactly what process and the report loop look up.
            parser.setCaseSensitive(true);
            return parser.parse(new StringReader(new String(data)));
        } catch (Exception e) {
            Log.e(e);
            throw new Exception("Unable to connect to Valutec (" + e.getMessage() + ")");
        }
    }

    /**
     * Asks the processor for all gift transactions from the earliest local transaction date until
     * now and returns a net amount per card number.
     */
    private HashMap<String, Long> getTransactions(Map<String, String> terminal, TreeSet<Date> transactionDates) throws Exception {
        HashMap<String, Long> cardData = new HashMap<>();

        //Get the list from the processor, starting at the earliest local transaction
        ReportingRequest reportingRequest = new ReportingRequest();
        Message message = new Message(reportingRequest);
        // TreeSet keeps dates in ascending order, so the first element is the earliest; the set
        // must not be empty, or next() throws.
        Date firstTransactionDate = transactionDates.iterator().next();

        // The report dates are formatted in the terminal's configured time zone, with the pattern
        // set in setParams.
        nativeFormatter.setTimeZone(terminal.get("HOST_VALUTEC_TIMEZONE"));
        message.setString("ClientKey", terminal.get("HOST_VALUTEC_CLIENT_KEY"));
        message.setString("TerminalID", terminal.get("HOST_VALUTEC_TID"));
        message.setString("StartDate", nativeFormatter.format(firstTransactionDate.getTime()));
        message.setString("EndDate", nativeFormatter.format(System.currentTimeMillis()));
        message.setString("CardProgram", "Gift");
        message.setString("TransactionType", "Any");
        Element element = send(terminal, message);
        for (Element child : XmlUtils.getChildElements(element, "TransactionRecord")) {
            String tranType = XmlUtils.getChildValue(child, "TranType");

            // Only sale, add-value and activation records count; each adds its negated TranAmount
            // to that card's running sum.
            if (tranType.contains("SALE") || tranType.contains("ADD VALUE") || tranType.contains("ACTIVATION")) {
                String cardNumber = XmlUtils.getChildValue(child, "CardNumber");
                long oldTotal = -Formatter.parseAmount(XmlUtils.getChildValue(child, "TranAmount"));
                Long amount = cardData.get(cardNumber);
                cardData.put(cardNumber, amount != null ? amount + oldTotal : oldTotal);
            }
        }
        return cardData;
    }

    /**
     * Returns, per card, the local total minus the remote total wherever they differ. Example:
     * local 1500 and remote 1000 give 500; a card seen only remotely with 300 gives -300.
     */
    private HashMap<String, Long> getSettlementTransactions(HashMap<String, Long> localCardData, HashMap<String, Long> remoteCardData) {
        HashMap<String, Long> settledTransactions = new HashMap<>();
        //We first process the cards that have transactions with the base data
        for (String localNumber : localCardData.keySet()) {
            Long localAmount = localCardData.get(localNumber);
            //Subtract that amount to get it down to 0
            Long remoteAmount = remoteCardData.get(localNumber);
            remoteAmount = remoteAmount == null ? 0L : remoteAmount;
            long amountToSettle = localAmount - remoteAmount;
            //If there is still an amount left we should settle the difference
            if(amountToSettle != 0) {
                settledTransactions.put(localNumber, localAmount - remoteAmount);
            }
            // Each local card is removed from the caller's remote map, so the loop below sees only
            // cards the processor knows and the local archive does not.
            remoteCardData.remove(localNumber);
        }
        //Cards only known to the processor
        if (!remoteCardData.isEmpty()) {
            for (String remoteNumber : remoteCardData.keySet()) {
                Long remoteAmount = remoteCardData.get(remoteNumber);
                if (remoteAmount != 0) {
                    settledTransactions.put(remoteNumber, -remoteAmount);
                }
            }
        }
        return settledTransactions;
    }

    /**
     * Builds the net amount per card from this batch's archived request files, checks each against
     * the client's references, and records every transaction date.
     */
    private HashMap<String, Long> getTransactions(Map<String, String> terminal, String batch, String mid, ArrayList<String> archiveReferences, Vector messagesToDelete, TreeSet<Date> transactionDates) throws Exception {
        String prefix = "valutec_batch_" + mid + "_" + batch + "_req_";
        String list[] = new File(archive).list(new RequestFilter(prefix));
        ArrayList<String> localReferences = new ArrayList<>(archiveReferences);
        StringBuffer invalidTransactions = new StringBuffer();
        HashMap<String, Long> cardData = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyHHmmss");

        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                Message req = new Message(new Request());
                // The reference is the file name minus the prefix and its four-character
                // extension; for example, a file named prefix + "12.phn" gives "12".
                String strRef = list[i].substring(prefix.length(), list[i].length() - 4);
                load(req, archive + list[i]);

                // Add-balance and activate requests are counted without needing a matching client
                // reference.
                if ((req.getValue("selnotoTransactionType").equals("addBalance") || req.getValue("selnotoTransactionType").equals("activate"))) {
                    //If it is an addbalance transaction there is no need to confirm for refundable funds
                    Long amount = cardData.get((String)req.getValue("CardNumber"));
                    cardData.put((String)req.getValue("CardNumber"), amount == null ? getTotal(req) : amount + getTotal(req));
                    transactionDates.add(sdf.parse((String)req.getValue("dateTime")));
                } else if (localReferences.contains(strRef)) {
                    // Each matched reference is removed, so those left over afterwards are client
                    // references with no request file in this batch.
                    localReferences.remove(strRef);
                    Long amount = cardData.get((String)req.getValue("CardNumber"));
                    cardData.put((String)req.getValue("CardNumber"), amount == null ? getTotal(req) : amount + getTotal(req));
                    transactionDates.add(sdf.parse((String)req.getValue("dateTime")));
                } else if (Boolean.parseBoolean(terminal.get("HOST_VALUTEC_IGNORE_ORPHAN_PAYMENTS"))) {
                    try {
                        //Transaction not known to the client, mark it as orphan
                        Message orphanReq = new Message();
                        load(orphanReq, archive + list[i]);
                        setOrphan(orphanReq, true);
                        saveMessage(hostName, getBatchId(mid), mid, orphanReq, Long.parseLong(strRef), false);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                } else {
                    // Otherwise every unmatched payment is collected into one message, and all of
                    // them are reported together after the loop.
                    if (invalidTransactions.length() == 0) {
                        invalidTransactions.append("Following payments were not accounted for: ");
                    }
                    invalidTransactions.append((String)req.getValue("CardNumber") + " (Ref:" + strRef + ") ");
                }
            }
        }
        if (invalidTransactions.length() > 0) {
            throw new ProtocolException(invalidTransactions.append("Refresh all terminals and try again. If the problem persists, contact support personnel.").toString());
        }
        //References without a local request must be in the archive; they are marked for deletion
        if (!localReferences.isEmpty()) {
            // Client references with no request file must exist among the batch's archive
            // references; each found one is queued for deletion, and any other ends the settlement
            // with an error.
            archiveReferences = getArchiveReferences(hostName, batch, mid);
            for (String reference : localReferences) {
                if (!archiveReferences.contains(reference)) {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
                archiveReferences.remove(reference);
                messagesToDelete.addElement(reference);
            }
        }
        return cardData;
    }
    
    /**
     * Loads a stored message with the adapter's flag set to false.
     */
    protected void load(Message message, String file) throws Exception {
        load(message, file, false);
    }

    /**
     * Overload for requests that carry no second card, leaving OldCard empty.
     */
    private void loadMessage(Message message, Map<String, String> terminal, String selnotoType, String tranType, String amount, String cardNumber) throws Exception {
        loadMessage(message, terminal, selnotoType, tranType, amount, cardNumber, "");
    } 
    
    /**
     * Fills every field the processor request carries; unused fields are set to empty strings.
     */
    private void loadMessage(Message message, Map<String, String> terminal, String selnotoType, String tranType, String amount, String cardNumber, String oldCardNumber) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyHHmmss");
        //The client's transaction type is kept apart from the type sent to the processor
        message.setString("selnotoTransactionType", selnotoType);
        message.setString("TransactionType", tranType);
        message.setString("ClientKey", terminal.get("HOST_VALUTEC_CLIENT_KEY"));
        message.setString("TerminalID", terminal.get("HOST_VALUTEC_TID"));
        message.setString("ProgramType", "Gift");
        message.setString("CardNumber", cardNumber);
        message.setString("Amount", amount);
        message.setString("ServerID", "");
        message.setString("TipAmount", "");
        message.setString("RequestAuthCode", "");
        message.setString("OldCard", oldCardNumber);
        message.setString("Identifier", "");
        message.setString("CardProgram", "");
        // The local time is stored as MMddyyHHmmss, the same pattern that the local
        // getTransactions parses to collect transaction dates.
        message.setString("dateTime", sdf.format(new Date()));
    }
    
    /**
     * Requests that are not adjustments report an approved amount based on a zero prior total.
     */
    private PaymentCardDataResponse process(int refNumber, Map<String, String> terminal, Message req) throws Exception {
        return process(refNumber, terminal, req, 0L);
    }
    
    /**
     * Sends the request and maps the reply: Authorized equal to "true" means approved, and
     * CardAmountUsed, when present, means the processor used a different amount than the one asked
     * for.
     */
    private PaymentCardDataResponse process(int refNumber, Map<String, String> terminal, Message req, long oldTotal) throws Exception {
        PaymentCardDataResponse cardDataResponse = new PaymentCardDataResponse();
        Element element = send(terminal, req);
        boolean isAuthorized = XmlUtils.getChildValue(element, "Authorized").equals("true");
        String code = "1";

        if (isAuthorized) {
            String authCode = XmlUtils.getChildValue(element, "AuthorizationCode");
            String authorizationCode = authCode == null ? "" : XmlUtils.getChildValue(element, "AuthorizationCode");
            String balance = XmlUtils.getChildValue(element, "Balance") == null ? "" : XmlUtils.getChildValue(element, "Balance");
            String amountCorrection = XmlUtils.getChildValue(element, "CardAmountUsed") == null ? "" : XmlUtils.getChildValue(element, "CardAmountUsed");
            String message = balance.isEmpty() ? "Approved" : "Balance : " + balance;
            req.setString("Authorized", XmlUtils.getChildValue(element, "Authorized"));
            req.setString("AuthorizationCode", authorizationCode);
            req.setString("Balance", balance);
            if (!amountCorrection.isEmpty()) {
                // A void with a corrected amount fails outright rather than reversing only part of
                // the transaction.
                if(((String)req.getValue("selnotoTransactionType")).equals("cancel")) {
                    throw new Exception("No funds left in card, Balance: " + balance);
                } else if(((String)req.getValue("selnotoTransactionType")).equals("closeBatch")) {
                    message = "Not enough funds left on card to process settlement, Settled Amount: " + amountCorrection;
                } else {
                    // For other operations the request's amount is replaced with the amount
                    // actually used, so the archived request and later totals match what the card
                    // was charged; a used amount of zero leaves code "1".
                    req.setString("Amount", amountCorrection);
                    if(Formatter.parseAmount(amountCorrection) == 0) {
                        message = "No funds left in card";
                    } else {
                        code = "0";
                    }
                }
            } else {
                code = "0";
            }
            cardDataResponse.setProcessed(true);
            cardDataResponse.setCode(code);
            cardDataResponse.setMessage(message);
            cardDataResponse.setApproval(authorizationCode);
            cardDataResponse.setRefNumber(Integer.toString(refNumber));
            // Example: an adjustment with oldTotal 1000 where the processor used 150 reports an
            // approved amount of 1150; with no correction the approved amount is null.
            cardDataResponse.setApprovedAmount(amountCorrection.isEmpty() ? null : oldTotal + Formatter.parseAmount(amountCorrection));
            cardDataResponse.setBalance(!balance.isEmpty() ? Formatter.parseAmount(balance) : null);
        } else {
            cardDataResponse.setProcessed(false);
            cardDataResponse.setCode("1");
            // A declined request is not processed and carries the processor's ErrorMsg text.
            cardDataResponse.setMessage(XmlUtils.getChildValue(element, "ErrorMsg"));
            cardDataResponse.setRefNumber(Integer.toString(refNumber));
        }
        return cardDataResponse;
    }

    /**
     * Computes a request's net value recursively: sales add their amount, add-values and
     * activations subtract it, and any other type counts zero, while child messages are always
     * added in. Example: a sale of 1000 with an AddValue child of 200 totals 800.
     */
    private long getTotal(com.selnoto.host.Message request) {
        long total = 0;

        if (request.getValue("TransactionType").equals(SALE)) {
            total += Formatter.parseAmount((String)request.getValue("Amount"));
        } else if (request.getValue("TransactionType").equals(ADD_BALANCE) || request.getValue("TransactionType").equals(ACTIVATE)) {
            total -= Formatter.parseAmount((String)request.getValue("Amount"));
        }
        for (com.selnoto.host.Message message : request.getMessages()) {
            total += getTotal(message);
        }
        return total;
    }
    
    /**
     * Card numbers are encrypted at rest on every platform except Android and iOS.
     */
    private boolean useEncryption(){
        return !(Configuration.isAndroid() || Configuration.isIOS());
    }

    @Override
    public Map writeMessage(com.selnoto.host.Message message) throws Exception {
        Map response;
        String clientNumber;
        // The card number is encrypted only for the write and then put back, so the caller's
        // Message keeps the plain number after saving.
        if(useEncryption()) {
            clientNumber = (String)message.getValue("CardNumber");
            if(clientNumber != null) {
                message.setString("CardNumber", encryptData(clientNumber));
            }
            response = super.writeMessage(message);
            if(clientNumber != null) {
                message.setString("CardNumber", clientNumber);
            }
        } else {
            response = super.writeMessage(message);
        }

        return response;
    }

    /**
     * Reverses writeMessage: once the adapter has filled the message, the stored card number is
     * decrypted under the same platform rule.
     */
    @Override
    protected void readMessage(Map values, com.selnoto.host.Message message) throws Exception {
        super.readMessage(values, message);
        if(useEncryption()) {
            String clientNumber = (String)message.getValue("CardNumber");
            if(clientNumber != null) {
                message.setString("CardNumber", decryptDataToString(clientNumber));
            }
        }
    }
    
    /**
     * Reports a batch id as closed once batches no longer contains it, which matters after waiting
     * for the batch lock.
     */
    private boolean isClosed(String batch){
        return !batches.contains(batch);
    }
    
    /**
     * Runs the adapter's checks first and then requires the mid, terminal id, URL and client key
     * entries; only whether they are present is checked, not their values.
     */
    @Override
    public void validate(Signature signature, Map<String, String> terminal) throws Exception {
        super.validate(signature, terminal);
        if(!terminal.containsKey("HOST_VALUTEC_MID") || !terminal.containsKey("HOST_VALUTEC_TID") || !terminal.containsKey("HOST_VALUTEC_URL") || !terminal.containsKey("HOST_VALUTEC_CLIENT_KEY")) {
            throw new Exception("Configuration for Secure Payment Systems missing params, contact support");
        }
    }
}
