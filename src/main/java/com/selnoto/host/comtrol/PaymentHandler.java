/*
 * Posts charges, voids and folio lookups to a property management system (PMS) over a framed
 * socket protocol, and keeps one open batch per merchant code together with an archive of its
 * accepted requests. Each public operation validates the signature and the PMS parameters, looks
 * up the batch id for the MID parameter and locks on that id. It then builds a Message and passes
 * it to capture or straight to a cached PMS connection. PMS frames every message with STX, ETX and
 * a checksum, waits for an acknowledgement after each frame, and acknowledges the reply. Accepted
 * postings are saved to the archive, so closeBatch can reconcile them against the terminal's
 * reference list and cancel can reload them.
 */
package com.selnoto.host.comtrol;

import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.Base64;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Payment handler posting charges to a Comtrol PMS.
 *
 */
public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {

    /**
     * Archive file names are built as BATCH_PREFIX + code + "_" + id + "_req_" + reference +
     * ".phn". verifyTransactions lists files by this pattern and cancel reloads one by it.
     */
    private static String BATCH_PREFIX = "comtrol_batch_";

    /**
     * Fixed description that load writes into field 148 of every request it fills.
     */
    private static String DEFAULT_CHARGE = "Food and/or beverage";

    /**
     * Holds one PMS connection per DMM value. getConnection creates each on first use and reuses
     * it afterwards.
     */
    private HashMap<String, PMS> connections = new HashMap<String, PMS>();
    
    /**
     * Uses the adapter's no-argument constructor, then fills in the host-specific names through
     * setParams.
     */
    public PaymentHandler() {
        setParams();
    }

    /**
     * The archive replicator and the security and email managers go to the adapter first, so
     * setParams runs after the super constructor has finished.
     */
    public PaymentHandler(FileReplicator archive, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(archive, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * These inherited values choose the settings file passed to newBatchId and getReferenceNumber,
     * the serial parameter key, and the hostName used for archive saves, closes and reference
     * lookups.
     */
    private void setParams() {
        settings = "COMTROLPaymentHandler.phn";
        serialParam = "HOST_COMTROL_DMM";
        hostName = "comtrol";        
    }

    /**
     * Returns the open batch id for the MID parameter. When getBatchId reports none, it creates,
     * saves and registers a new one. Any other lookup failure is logged and gives null instead of
     * an exception. The method is synchronized, so two concurrent openBatch calls cannot both
     * create a batch for the same merchant.
     */
    public synchronized String openBatch(Signature signature, Map<String, String> params) throws IOException {
        String code = params.get("HOST_COMTROL_MID");
        
        if (debug) {
            Log.p("Opening Comtrol batch");
        }

        String id;
        try {
            id = getBatchId(code);
        } catch (BatchNotFoundException ex) {
            try {
                // Only creation failures reach the caller, wrapped in IOException with the
                // original message. The id is registered in batches only after saveBatch succeeds,
                // so a failed save leaves nothing registered.
                id = newBatchId(settings, code);
                saveBatch(hostName, id, code, params);
                batches.put(code, id);
            } catch (Exception e) {
                Log.e(e);
                throw  new IOException(e.getMessage());
            }
        } catch (Exception e1) {
            Log.e(e1);
            id = null;
        }
        
        if (debug) {
            Log.p("Batch ID:" + id);
        }

        return id;
    }

    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> params, ArrayList<String> transactions) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String code = params.get("HOST_COMTROL_MID");
        
        if (debug) {
            Log.p("Closing Comtrol batch");
        }

        try {
            validate(signature, params);
            String id = getBatchId(code);
            // Locks on the id object taken from batches, the same lock that sale, cancel and
            // folioInfo take. A close therefore cannot interleave with a posting that holds that
            // id object.
            synchronized (id) {
                // Checked again after the lock is acquired. If another thread closed the batch
                // while this one waited, the operation is refused.
                if (isClosed(id)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                // A NonCriticalException from reconciliation or the inherited close does not fail
                // the call. The batch is still removed and reported as settled, with the message
                // passed back as a warning. Any other exception skips batches.remove, so the batch
                // stays open for another attempt.
                String warning = "";
                try {
                    Vector voidTransactions = new Vector();
                    verifyTransactions(params, id, code, transactions, voidTransactions);
                    // voidTransactions collects terminal references that had no archived request
                    // but appear among the local archive references. closeBatch receives only
                    // whether that list is empty.
                    closeBatch(hostName, id, code, voidTransactions.isEmpty());
                } catch (NonCriticalException e) {
                    warning = e.getMessage();
                }
                // Removing the code makes every later operation for this merchant fail with
                // BatchNotFoundException until openBatch creates a new id.
                batches.remove(code);

                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Batch will auto settle on PMS");
                response.setNonCriticalErrorMessage(warning);
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (BatchNotFoundException ex) {
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences("sts", code, transactions) ? "0" : "1");
            response.setMessage(ex.getMessage());
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch (" + e.getMessage() + ")");
        }

        return response;
    }

    /**
     * Verify Transactions.
     * @throws Exception 
     */
    private void verifyTransactions(Map<String, String> params, String id, String code, ArrayList<String> transactions, Vector voidTransactions) throws Exception {
        // Compares this batch's archived request files with the reference list sent by the
        // terminal. A name is the prefix plus the reference plus a four-character suffix, so with
        // prefix comtrol_batch_M1_7_req_ the file comtrol_batch_M1_7_req_0012.phn gives reference
        // 0012.
        String prefix = BATCH_PREFIX + code + "_" + id + "_req_";
        String[] archived = new File(archive).list(new RequestFilter(prefix));
        // Working copy of the terminal list. Each archived reference found in it is removed, which
        // leaves the references the terminal reported that have no archived request.
        ArrayList devReferences = new ArrayList(transactions);
        
        StringBuffer unAccountedFor = new StringBuffer();
        // When list returns null, no archived files are checked and only the terminal's references
        // go through the second pass.
        if (archived != null) {
            for (int i = 0; i < archived.length; i++) {
                String devReference = archived[i].substring(prefix.length(), archived[i].length() - 4);
                if (devReferences.contains(devReference)) {
                    devReferences.remove(devReference);
                } else {
                    // This archived request was not reported by the terminal. By default it is
                    // flagged unless its field 144 is "1", the value cancel writes for a void, and
                    // any flag makes the whole close fail below. With
                    // HOST_COMTROL_IGNORE_ORPHAN_PAYMENTS set to true, it is marked as an orphan
                    // and saved again instead, and errors there are only logged.
                    if (!Boolean.parseBoolean(params.get("HOST_COMTROL_IGNORE_ORPHAN_PAYMENTS"))) {
                        Message message = new Message(new POSPostRequest());
                        load(message, archive + archived[i], true);
                        String status = (String)message.getValue("144");
                        if (!"1".equals(status)) {
                            String accepted = (String)message.getValue("149");
                            if (unAccountedFor.length() == 0) {
                                unAccountedFor.append("Following payments were not accounted for: ");
                            }
                            unAccountedFor.append(accepted + " (Ref:" + devReference + ") ");
                        }
                    } else {
                        try {
                            Message message = new Message();
                            load(message, archive + archived[i], true);
                            setOrphan(message, true);
                            // Saved again under the batch id now registered for the code, with the
                            // file's reference parsed as a long, so 0012 becomes 12.
                            saveMessage(hostName, getBatchId(code), code, message, Long.parseLong(devReference), useEncryption());
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }
        }
        
        // Unreported archived payments block the close before leftover terminal references are
        // checked, so the batch remains open.
        if (unAccountedFor.length() > 0) {
            throw new ProtocolException(unAccountedFor.append("Refresh all terminals and try again. If the problem persists, contact support personnel.").toString());
        }
        
        // Each remaining reference must appear among the archive references the adapter reports
        // for this batch, and is then collected as a void; one missing there aborts the close.
        // Matches are removed as they are used, so a reference the terminal lists twice needs two
        // local entries.
        if (!devReferences.isEmpty()) {
            ArrayList localReferences = getArchiveReferences(hostName, id, code);
            for (Object devReference : devReferences) {
                if (localReferences.contains(devReference)) {
                    localReferences.remove(devReference);
                    voidTransactions.addElement(devReference);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + devReference);
                }
            }
        }
    }

    /**
     * Always declines with code 1 without contacting the PMS.
     */
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> params, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not supported, request refund at front desk");

        return response;
    }

    /**
     * Voids an earlier posting. It reloads the archived request for the card's reference number
     * and sends it again with field 144 set to "1", keeping the earlier value in
     * ORIGINAL_GENERIC_STATUS. A request that already holds "1" is reported as previously voided
     * without contacting the PMS.
     */
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> params, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, params);
            String code = params.get("HOST_COMTROL_MID");
            String id = getBatchId(code);
            synchronized (id) {
                if (isClosed(id)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                // The reference number is the only way to find the archived request, so without it
                // nothing is sent.
                if (cardData.getRefNumber() == null || cardData.getRefNumber().isEmpty()) {
                    throw new Exception("Reference number not specified");
                }
                String refNumber = cardData.getRefNumber();
                Message message = new Message(new POSPostRequest());
                load(message, archive + BATCH_PREFIX + code + "_" + id + "_req_" + refNumber + ".phn", true);
                String status = (String)message.getValue("144");
                if (status.equals("1")) {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Transaction was previously voided");
                    response.setRefNumber(refNumber);
                } else {
                    message.setString("ORIGINAL_GENERIC_STATUS", status);
                    message.setString("144", "1");

                    // capture reuses the card's reference number, so the void goes out under the
                    // original H_TRANS_ID. With no extra frames, it is sent as one frame with
                    // sequence 9999.
                    response = capture(params, cardData, message, null, id);
                }
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + e.getMessage() + ")");
        }

        return response;
    }

    /**
     * Net part of a tax-inclusive sub-total. HOST_COMTROL_TAX is a rate scaled by 10000, so 800
     * means 8%. With a sub-total of 10800, 10000*10800/10800 is 10000, the tax is 800, and field
     * 149 here gets 10000. Net plus tax always equals the sub-total, because the tax is computed
     * as the remainder.
     */
    protected Message getPostDataAmount(Map<String, String> params, PaymentCardData cardData) throws ProtocolException, ParseException {
        int tax = Integer.parseInt(params.get("HOST_COMTROL_TAX"));
        long amount = cardData.getSubTotal();
        long taxAmount = amount - (10000 * amount / (tax + 10000));
        Message message = new Message(new POSPostRequestData());
        message.setString("H_DMM", params.get("HOST_COMTROL_DMM"));
        message.setString("007", "3"); // Data Type
        message.setString("149", Formatter.formatAmount(amount - taxAmount, false));        
        return message;        
    }    

    /**
     * Tax frame, using the same formula as getPostDataAmount. Integer division truncates, so the
     * tax absorbs the rounding: with rate 800 and sub-total 10799, 107990000/10800 truncates to
     * 9999, giving tax 800.
     */
    protected Message getPostDataTax(Map<String, String> params, PaymentCardData cardData) throws ProtocolException, ParseException {
        int tax = Integer.parseInt(params.get("HOST_COMTROL_TAX"));
        long amount = cardData.getSubTotal();
        long taxAmount = amount - (10000 * amount / (tax + 10000));
        Message message = new Message(new POSPostRequestData());
        message.setString("H_DMM", params.get("HOST_COMTROL_DMM"));
        message.setString("007", "12"); // Data Type
        message.setString("149", Formatter.formatAmount(taxAmount, false));        
        return message;        
    }    

    /**
     * Tip frame carrying only the tip in field 149. sale adds it only when the tip is non-zero.
     */
    protected Message getPostDataTip(Map<String, String> params, PaymentCardData cardData) throws ProtocolException, ParseException {
        long tipAmount = cardData.getTip();
        Message message = new Message(new POSPostRequestData());
        message.setString("H_DMM", params.get("HOST_COMTROL_DMM"));
        message.setString("007", "21"); // Data Type
        message.setString("149", Formatter.formatAmount(tipAmount, false));        
        return message;        
    }
    
    
    /**
     * Posts a charge: a request with the card or room data and the full amount including tip,
     * followed by data frames for net amount, tax and, when present, tip. Field 144 defaults to
     * "2" unless HOST_COMTROL_SALE_GENERIC_STATUS overrides it. Failures become code 1 with the
     * exception message, except a public key mismatch, which is rethrown.
     */
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> params, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {

            validate(signature, params);
            String id = getBatchId(params.get("HOST_COMTROL_MID"));
            synchronized (id) {
                if (isClosed(id)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                Message message = new Message(new POSPostRequest());
                
                // Sized for the largest set of frames built below: amount, tax and tip.
                Vector extra = new Vector(3);
                
                String genericStatus = params.get("HOST_COMTROL_SALE_GENERIC_STATUS");
                message.setString("H_DMM", params.get("HOST_COMTROL_DMM"));
                message.setString("144", genericStatus == null ? "2" : genericStatus); // Generic Status

                // Runs after H_DMM and 144 are set and fills the charge, tip and card fields.
                // capture later assigns the reference number and H_TRANS_ID.
                load(message, params, cardData);
                
                extra.addElement(getPostDataAmount(params, cardData));
                extra.addElement(getPostDataTax(params, cardData));
                if (cardData.getTip() != 0) {
                    extra.addElement(getPostDataTip(params, cardData));
                }               
                
                response = capture(params, cardData, message, extra, id);

                return response;
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }

        return response;
    }

    /**
     * Authorization is handled as the same posting as a sale.
     */
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> params, PaymentCardData cardData) throws PublicKeyMismatchException {
        return sale(signature, params, cardData);
    }

    /**
     * Always declines with code 1, telling the user to void and enter the transaction again.
     */
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> params, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not adjustable, void and reenter");

        return response;
    }
    
    /**
     * Sends a prepared request and its optional data frames over the cached connection for the DMM
     * and turns the reply into a response. The reference comes from the card when given, otherwise
     * from getReferenceNumber. It is zero-padded to four digits (12 becomes 0012) in H_TRANS_ID of
     * the request and of every extra frame. Only an accepted reply, status 1, is archived, after
     * its fields are copied into the request, so reconciliation and cancel later see what the PMS
     * returned.
     */
    private PaymentCardDataResponse capture(Map<String, String> params, PaymentCardData cardData, Message message, Vector extra, String id) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String code = params.get("HOST_COMTROL_MID");
        try {
            PMS pms = getConnection(params.get("HOST_COMTROL_DMM"), params.get("HOST_COMTROL_ADDRESS"), Integer.parseInt(params.get("HOST_COMTROL_PORT")));
            // A non-numeric card reference makes parseInt throw, which ends in the generic failure
            // response below.
            int refNumber = cardData.getRefNumber() == null ||  cardData.getRefNumber().length() == 0 ? getReferenceNumber(settings, hostName, id, code) : Integer.parseInt(cardData.getRefNumber());
            message.setString("H_TRANS_ID", Formatter.lpad(Integer.toString(refNumber), '0', 4));
            if (extra != null) { // Sync up DEV reference
                for (Enumeration<Message> en = extra.elements(); en.hasMoreElements();) {
                    en.nextElement().setString("H_TRANS_ID", Formatter.lpad(Integer.toString(refNumber), '0', 4));
                }
            }
            Response res = pms.send(message, extra);
            int transactionStatus = res.getInt("144");
            String notes = res.getString("057");
            String entryMethod = res.getString("008");
            // Processed means the PMS answered; the code field carries whether the posting was
            // accepted.
            response.setProcessed(true);

            if (transactionStatus == 1) {
                message.setString("008", entryMethod);
                message.setString("057", notes);
                message.setInt("COMTROL_RESPONSE", transactionStatus);
                message.setString("145", res.getString("145"));
                message.setString("192", res.getString("192"));

                saveMessage(hostName, id, code, message, refNumber, useEncryption());

                response.setCode("0");
                response.setMessage(getResponseMessage(transactionStatus) + ", " + entryMethod + (notes != null && notes.length() > 0 ? " (" + notes + ")" : ""));
            } else {
                response.setCode("1");
                response.setMessage(getResponseMessage(transactionStatus) + (notes != null && notes.length() > 0 ? " (" + notes + ")" : ""));
            }
            // Approval, reference and card confirmation are set for rejected postings too, and the
            // notes are always passed back as the non-critical message.
            response.setApproval(res.getString("192"));
            response.setRefNumber(Integer.toString(refNumber));
            response.setCardConf(res.getString("145"));
            response.setNonCriticalErrorMessage(notes);
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + e.getMessage() + ")");
        }

        return response;
    }
    
    /**
     * Turns the posting status from field 144 of a reply into text. Values outside 0 to 7 keep
     * their number, so 9 gives "Unknown posting response:9".
     */
    private String getResponseMessage(int transactionStatus) {
        String response;
        switch(transactionStatus) {
            case  0 : 
                response = "Denied"; 
                break;
            case  1 : 
                response = "Accepted"; 
                break;
            case  2 : 
                response = "More Information Required"; 
                break;
            case  3 : 
                response = "Override Required"; 
                break;
            case  4 : 
                response = "Split Acknowledged"; 
                break;
            case  5 : 
                response = "Room / Guest Checked Out"; 
                break;
            case  6 : 
                response = "Invalid Room Number"; 
                break;
            case  7 : 
                response = "Invalid Acct Number"; 
                break;
            default :
                response = "Unknown posting response:" + transactionStatus;
        }
        
        return response;
        
    }
  
    /**
     * The adapter's signature check runs first, then the five PMS parameters are required. PORT
     * and TAX are later parsed with Integer.parseInt without further checks, so they must also be
     * numeric.
     */
    public void validate(Signature signature, Map<String, String> params) throws Exception {
        super.validate(signature, params);
        if (params.get("HOST_COMTROL_MID") == null
                || params.get("HOST_COMTROL_DMM") == null
                || params.get("HOST_COMTROL_ADDRESS") == null
                || params.get("HOST_COMTROL_PORT") == null
                || params.get("HOST_COMTROL_TAX") == null) {
            throw new Exception("Configuration for COMTROL missing params, contact support");
        }
    }

    /**
     * Fills the card and charge fields shared by postings and folio requests. Track and number
     * values arrive Base64-encoded and are decrypted by the adapter. Field 175 gets track 1 when
     * it is non-empty, else track 2, else the account number, which is null when none was sent.
     * Field 149 is sub-total plus tip, and 295 repeats the tip alone. ProtocolException passes
     * through unchanged; any other failure is logged and rethrown as IOException.
     */
    private void load(Message message, Map<String, String> params, PaymentCardData cardData) throws IOException, ProtocolException {
        try {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

            byte[] track1 = cardData.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()));
            byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));

            long amount = cardData.getSubTotal();
            long tip = cardData.getTip();
            
            message.setString("145", "8");
            message.setString("148", DEFAULT_CHARGE); // DESCRIPTION
            // Current time in 24-hour form, such as 14:05:09.
            message.setString("197", timeFormat.format(new Date())); // TIME

            message.setString("149", Formatter.formatAmount(amount + tip, false)); // AMOUNT
            message.setString("295", Formatter.formatAmount(tip, false)); // TIP
            
            if (track1 != null && track1.length != 0) {
                message.setBytes("175", track1); // Track 1
            } else if (track2 != null && track2.length != 0) {
                message.setBytes("175", track2); // Track 2
            } else {
                message.setString("175", number); // Account Number
            }
            
        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Maps a merchant code to its open batch id. A missing code means no batch is open and is
     * reported with the same text the closed-batch checks use.
     */
    private String getBatchId(String code) throws BatchNotFoundException {
        if (!batches.containsKey(code)) {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return (String)batches.get(code);
    }
      
    /**
     * An id that batches no longer contains counts as closed. Callers check this after taking the
     * id lock, to catch a close that happened while they waited.
     */
    private boolean isClosed(String id) {
        return !batches.contains(id);
    }

    
    /**
     * Returns the cached PMS for this DMM, or creates and connects a new one. The address and port
     * are used only on creation, so later calls for the same DMM reuse the first connection
     * whatever values they pass. A failed connect throws before anything is cached, so the next
     * call tries again.
     */
    protected PMS getConnection(String DMM, String address, int port) throws Exception {
        PMS pms = connections.get(DMM);
        if (pms == null) {
            pms = new PMS(DMM, address, port);
            pms.connect();
            connections.put(DMM, pms);
        }
        return pms;
    }
    
    /**
     * Looks up guest folio details for the card or room data without posting a charge. Each call
     * takes a fresh reference number and sends a single frame with sequence 9999. The reply's
     * field 008 is shown as the guest name and 175 as an optional account number. The room shown
     * is the field 175 value that load placed in the request.
     */
    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> params, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {

            validate(signature, params);
            String code = params.get("HOST_COMTROL_MID");            
            String id = getBatchId(code);
            synchronized (id) {
                if (isClosed(id)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                Message message = new Message(new RequestFolioInformation());
                message.setString("H_DMM", params.get("HOST_COMTROL_DMM"));
                message.setString("174", "1"); // Folio Data Type

                load(message, params, cardData);

                
                int refNumber = getReferenceNumber(settings, hostName, id, code);
                PMS pms = getConnection(params.get("HOST_COMTROL_DMM"), params.get("HOST_COMTROL_ADDRESS"), Integer.parseInt(params.get("HOST_COMTROL_PORT")));
                message.setString("H_TRANS_ID", Formatter.lpad(Integer.toString(refNumber), '0', 4));
                Response res = pms.send(message, null);
                String guestName = res.getString("008");
                String accountNumber = res.getString("175");
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Room: " + message.getValue("175") + ", Guest: " + guestName +  (accountNumber != null && accountNumber.length() > 0 ? ", Account: " + accountNumber : ""));
                response.setRefNumber(Integer.toString(refNumber));
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }

        return response;
     }


    
    /**
     * Adapts the callback-style SocketConnection to the blocking wait in PMS.connect. The connect
     * callbacks store or clear the streams and then notify the thread waiting on this object.
     */
    class Socket extends SocketConnection {

        protected InputStream in = null;
        protected OutputStream out = null;

        public Socket(int connectTimeout) {
            super(connectTimeout);
        }

        /**
         * Both streams are cleared before notify, so the waiting connect wakes up and its
         * isConnected check sends it to the next attempt.
         */
        public synchronized void connectionError(int errorCode, String message) {
            this.in = null;
            this.out = null;
            notify();
        }

        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() {
            return out;
        }

        public synchronized void connectionEstablished(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
            notify();
        }

        /**
         * Only the input stream is closed explicitly, and then both references are dropped.
         * Nothing happens when isConnected reports false.
         */
        public synchronized void close() {
            if (isConnected()) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(e);                    
                }
                this.in = null;
                this.out = null;
            }
        }
        
    }

    /**
     * One connection to the PMS at a fixed address and port, identified by its DMM value, which
     * also goes into every ACK and NAK it sends. Each outgoing frame must be acknowledged before
     * the next one is written, and the final reply is read and then acknowledged in turn.
     */
    class PMS {
        
        protected Socket socket = null;
        
        protected int readTimeout = 5000;
        /**
         * Passed to each new Socket as its connect timeout.
         */
        protected int connectTimeout = 2000;
        protected boolean timedOut = false;

        protected String DMM;
        protected String address;
        protected int port;
        
        public PMS(String DMM, String address, int port) {
            this.DMM = DMM;
            this.address = address;
            this.port = port;
        }
        
        /**
         * Reuses a connected socket; otherwise it creates a Socket, starts the asynchronous
         * connect and waits on it until a callback notifies. Each failed attempt is logged,
         * discards the socket and increments attempts, so the loop ends after eight failures and
         * the method then throws.
         */
        public Socket connect() throws Exception {

            if (socket == null || !socket.isConnected()) {
                String address = this.address;
                int port = this.port;
                int attempts = 1;
                while(socket == null && attempts < 9) { 
                    try {
                        if (address != null) {
                            socket = new Socket(connectTimeout);
                            // The connect is started inside the monitor, so a callback cannot
                            // notify before wait begins. The callbacks synchronize on the same
                            // Socket, and wait releases it so they can run.
                            synchronized(socket) {
                                com.codename1.io.Socket.connect(address, port, socket);
                                socket.wait();
                            }
                            // If the error callback fired, there is no connection, so the attempt
                            // counts as failed and the loop tries again.
                            if (!socket.isConnected()) {
                                socket = null;
                                throw new Exception("Connection timeout to: " + address + ":" + port);
                            }
                        }
                    } catch (Exception e) {
                        attempts++;
                        socket = null;
                        Log.e(e);
                    }
                }
            }

            if (socket == null || !socket.isConnected()) {
                socket = null;
                throw new Exception("Cannot connect to Comtrol");
            }

            return socket;
            
        }

        /**
         * Errors while closing are only logged. The socket is dropped either way, so the next
         * connect builds a new one.
         */
        public void disconnect() throws IOException {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.e(e);
                }
                socket = null;
            }
        }

    
        /**
         * Sends a request alone or followed by its data frames, then reads the reply. Sequence
         * numbers run upward from 1, and the last frame gets 9999. With amount, tax and tip
         * frames, the request is 1, amount 2, tax 3 and tip 9999; a message with no frames is sent
         * alone as 9999. One IOException, such as a NAK or a read that never finds STX, causes a
         * reconnect and a full resend. A second IOException is rethrown, and other exceptions
         * propagate at once.
         */
        public Response send(Message message, Vector extra) throws Exception {
            // The zero-padded H_TRANS_ID set by capture or folioInfo, repeated in the ACK or NAK
            // for the reply.
            String ref = message.getValue("H_TRANS_ID").toString();
            
            int retries = 1;
            int seq = 0;
            while (true) {
                try {

                    // SEND/ACK
                    connect();
                    OutputStream out = socket.getOutputStream();
                    InputStream in = socket.getInputStream();               
                    if (extra == null) {
                        sendMessage(in, out, message, 9999);
                    } else {
                        sendMessage(in, out, message, ++seq);
                        for (Enumeration<Message> en = extra.elements(); en.hasMoreElements();) {
                            Message next = en.nextElement();
                            if (en.hasMoreElements()) {
                                sendMessage(in, out, next, ++seq);
                            } else {
                                sendMessage(in, out, next, 9999);
                            }
                        }
                    }
                    
                    // RECEIVE/ACK
                    Response response = receiveResponse(in, out, ref);

                    if (debug) {
                        Log.p("Done sending!");
                    }

                    return response;
                } catch (IOException ex) {
                    if (debug) {
                        Log.p("Exception while sending or receiving ACK:" + ex);
                    }

                    // Fail
                    if (retries <= 0) {
                        throw ex;
                    }

                    retries--;

                    // Reconnects here so the next pass starts on a fresh socket, which connect at
                    // the top of the loop then reuses. If this reconnect throws, that exception
                    // leaves send directly.
                    disconnect();
                    connect();
                }
            }
        }

        
        /**
         * Sets the sequence number, writes the frame and reads one frame as its acknowledgement.
         * Message type 46 is a NAK and becomes an IOException, so send retries; any other type is
         * taken as an ACK.
         */
        private void sendMessage(InputStream in, OutputStream out, Message message, int seq) throws Exception {
            if (debug) {
                Log.p("Sending: " + message.getMetaData().getTransactionCode());
            }

            message.setInt("H_SEQ_NUM", seq);

            send(out, message);

            if (debug) {
                Log.p("Do we hear an ACK?");
            }

            Response res = receive(in);

            if (res.getString("H_MSG_TYPE").equals("46")) {  // NACK, negative acknowledgement
                if (debug) {
                    Log.p(" No ACK received");
                }
                throw new IOException("NAK Received");
            } else {
                if (debug) {
                    Log.p(" ACK received");
                }
            }

            return;
        }

        
        /**
         * A frame is STX (2), then the body written by Message.write with a checksum seeded at 0,
         * then ETX (3), then one checksum byte that folds in the ETX with XOR. OutputStream.write
         * keeps only the low eight bits of that value.
         */
        private void send(OutputStream out, Message message) throws Exception {
            // Send STX
            out.write(2);
            
            // Send message
            int checksum = message.write(out, 0);
            
            // Send ETX
            out.write(3);
            
            // Send CHK
            out.write(checksum ^ 3);
            
            out.flush();
        }
        
        
        /**
         * Reads the reply to the request. On any read failure, it sends a NAK carrying the
         * request's reference and rethrows; otherwise it sends an ACK before returning the reply.
         * Both use sequence 9999 and this connection's DMM.
         */
        private Response receiveResponse(InputStream in, OutputStream out, String ref) throws Exception {
            Response res;
            try {
                if (debug) {
                    Log.p("Reading response ...");
                }
                res = receive(in);
                if (debug) {
                    Log.p("Received response");
                }
            }  catch (Exception e) {
                if (debug) {
                    Log.p("Exception while reading response:" + e);
                    Log.p("Sending NAK");
                }
                Message nack = new Message(new NAK());
                nack.setString("H_DMM", DMM);
                nack.setString("H_TRANS_ID", ref);
                nack.setInt("H_SEQ_NUM", 9999);
                send(out, nack);
                
                throw e;
            }

            if (debug) {
                Log.p("Sending ACK");
            }

            Message ack = new Message(new ACK());
            ack.setString("H_DMM", DMM);
            ack.setString("H_TRANS_ID", ref);
            ack.setInt("H_SEQ_NUM", 9999);
            
            send(out, ack);
            
            return res;
        }
        
        
        /**
         * Skips stray bytes until STX, then lets Response.read parse the rest of the frame. The
         * eleventh byte that is not STX raises IOException. End of stream, read as -1, also counts
         * as a stray byte.
         */
        private Response receive(InputStream in) throws Exception {
            Response res = new Response();
       
            int i = 0;           
            while (true) {
                int b = in.read();
                if (b == 2) { // STX
                    Log.p("Read STX!");
                    res.read(in);
                    return res;                
                } 
                Log.p("Unexpected data: " + b);
                i++;
                if (i > 10) {
                    throw new IOException("Unable to read STX from Comtrol");
                }
            }
        }

        
    }
    
    /**
     * Passed as the last argument of every saveMessage call, so archived messages are saved with
     * that flag set only when the app runs on neither Android nor iOS.
     */
    private boolean useEncryption() {
        return !Configuration.isAndroid() && !Configuration.isIOS();
    }

    /**
     * Reports the host as reachable without contacting the PMS.
     */
    public boolean ping() {
        return true;
    }
    
}
