/*
 * Runs stored-value card transactions against the Secure Payment Systems host. Each operation
 * fills a numbered-field request Message, posts it through send as an STX/ETX-framed form body,
 * and maps the reply code in field 102 onto a PaymentCardDataResponse. Transactions belong to a
 * per-terminal batch held in the inherited batches map from openBatch until closeBatch. The
 * transaction methods validate, look up the batch and then lock on its id string. Approved
 * captures, reversals and adjustments are saved as request files, which cancel and adjust reload
 * and extend, and which getTransactions totals when closeBatch settles.
 */
package com.selnoto.host.spaysys;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.Base64;
import com.codename1.util.regex.RE;
import com.selnoto.host.GiftHandlerAdapter;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation for spaysys
 */
public class PaymentHandler extends GiftHandlerAdapter {
    /**
     * Transaction type codes written into request field 3 and compared against stored records.
     * AUTHORIZE and SALE share the value "10", so every equals(SALE) test in this class also
     * matches an authorization.
     */
    private static String ACTIVATE_PURCHASE = "00";
    private static String ACTIVATE_REFUND   = "01";
    private static String ADD_BALANCE = "24";
    private static String AUTHORIZE = "10";
    private static String GET_BALANCE = "05";
    private static String REFUND = "26";
    private static String SALE = "10";
    private static String TRANSFER_BALANCE = "23";
    private static String VOID = "20";
    /**
     * Approval test applied to reply field 104 before a transaction is treated as approved and
     * saved: the value has to match one capital letter followed by 00. A 6011 reply whose field
     * 104 fails this test is returned with code 1 and nothing is stored.
     */
    private final RE re = new RE("[A-Z]00");

    /**
     * Both constructors call setParams, so the settings file, serial parameter and host name are
     * set before any batch call reads them.
     */
    public PaymentHandler() {
        setParams();
    }

    public PaymentHandler(FileReplicator fileUtil, Security.TrustedHostNames hostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileUtil, hostNames, keyStoreManager, emailManager);
        setParams();
    }

    /**
     * Values read by the inherited batch helpers. hostName is passed to saveBatch, closeBatch,
     * saveMessage and getArchiveReferences, and settings is passed to newBatchId and
     * getReferenceNumber.
     */
    public void setParams() {
        settings = "SPAYSYSPaymentHandler.phn";
        serialParam = "HOST_SPAYSYS_TID";
        hostName = "spaysys";
    }
    
    /**
     * Returns the open batch id for the configured terminal and creates one if none is held. The
     * method is synchronized, so two callers for the same terminal cannot both miss the lookup and
     * create two batches. A new id is saved through saveBatch before it is put into batches. If
     * creation or saving fails, the cause is logged and rethrown as an IOException carrying only
     * its message, and batches is left unchanged.
     */
    public synchronized String openBatch(Signature signature, Map<String, String> configuration) throws IOException {
        String tid = configuration.get("HOST_SPAYSYS_TID");
        String batchId;
        try {
            batchId = getBatchId(tid);
        } catch(BatchNotFoundException e) {
            try {
                batchId = newBatchId(settings, tid);
                saveBatch(hostName, batchId, tid, configuration);
                batches.put(tid, batchId);
            } catch(Exception ex) {
                Log.e(ex);
                throw new IOException(ex.getMessage());
            }
        }
        return batchId;
    }

    /**
     * Settles the terminal's open batch. references lists the payment reference numbers the caller
     * expects in the batch. getTransactions matches them against the stored request files and the
     * archived references, and builds the close request. When no reference matches a file, the
     * batch is closed locally with code 0. Otherwise the close request is sent and the reply code
     * in field 302 decides the outcome.
     */
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> configuration, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String tid = configuration.get("HOST_SPAYSYS_TID");
        try {
            validate(signature, configuration);
            String batchId = getBatchId(tid);
            
            // Locking on the batch id string serializes this close with captures, voids and
            // adjusts on the same batch, because each of them locks on the instance returned by
            // getBatchId.
            synchronized(batchId) {
                // Rechecked inside the lock, so a batch that another thread closed after
                // getBatchId returned is rejected here rather than settled twice.
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                Vector payments = new Vector();
                Vector archives = new Vector();
                // payments receives the loaded messages whose reference is in the list. archives
                // receives listed references that exist only among the archived references. Both
                // start empty and are filled only by getTransactions.
                Message settlement = getTransactions(configuration, batchId, tid, references, payments, archives);
                // The reference number is read before anything is sent and is reported in each
                // successful response below.
                int refNumber = getReferenceNumber(settings, hostName, batchId, tid, false);
                // No listed reference matched a request file in the batch, so nothing is sent to
                // the host.
                if (payments.isEmpty()) {
                    String nonCriticalErrorMessage = "";
                    try {
                        // archives.isEmpty() is passed on to the inherited closeBatch. A
                        // NonCriticalException from it does not stop the close; its message is
                        // returned as the non-critical error.
                        closeBatch(hostName, batchId, tid, archives.isEmpty());
                    } catch (NonCriticalException nce) {
                        nonCriticalErrorMessage = nce.getMessage();
                    }
                    // Removing the terminal's entry ends the batch. Later getBatchId calls for
                    // this tid throw BatchNotFoundException until openBatch runs again.
                    batches.remove(tid);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Batch was empty, auto settled");
                    response.setRefNumber(Integer.toString(refNumber));
                    response.setNonCriticalErrorMessage(nonCriticalErrorMessage);
                } else {
                    BatchCloseResponse settlementResponse = new BatchCloseResponse();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    settlement.write(out);
                    // The close request is serialized to text and posted through send. The reply
                    // bytes are parsed with 301 passed to read, whereas the transaction replies
                    // below use the one-argument read.
                    settlementResponse.read(new ByteArrayInputStream(send(configuration, out.toString())), 301);

                    // 6031 is handled as an accepted close. doTotalsMatch compares the reply with
                    // the totals that were sent, and a mismatch only adds the note "Totals do not
                    // match."; the batch is still closed locally.
                    if(settlementResponse.getString(302) != null && settlementResponse.getString(302).equals("6031")){
                        boolean areTotalsMatching = settlementResponse.doTotalsMatch(settlement);
                        String nonCriticalErrorMessage = "";
                        if (!areTotalsMatching) {
                            nonCriticalErrorMessage = "Totals do not match.";
                        }
                        try {
                            closeBatch(hostName, batchId, tid, archives.isEmpty());
                        } catch (NonCriticalException nce) {
                            // Both notes are joined with a space and trimmed, so a
                            // NonCriticalException message on its own carries no leading space.
                            nonCriticalErrorMessage = (nonCriticalErrorMessage + " " + nce.getMessage()).trim();
                        }
                        batches.remove(tid);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Batch will auto settle.");
                        response.setRefNumber(Integer.toString(refNumber));
                        response.setNonCriticalErrorMessage(nonCriticalErrorMessage);
                        
                    } else if (settlementResponse.getString(302) != null && settlementResponse.getString(302).equals("6090")) {
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Batch will auto settle.");
                        response.setRefNumber(Integer.toString(refNumber));
                        response.setNonCriticalErrorMessage(settlementResponse.getString("303"));
                    } else if (settlementResponse.getString(302) != null && settlementResponse.getString(302).equals("6091")) {
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(settlementResponse.getString("303"));
                        response.setRefNumber(Integer.toString(refNumber));
                        response.setNonCriticalErrorMessage(settlementResponse.getString("303"));
                    }
                }
            }
        }catch(PublicKeyMismatchException p) {
            Log.e(p);
            throw p;
            
        }catch(BatchNotFoundException e) {
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, tid, references) ? "0" : "1");
            response.setMessage(e.getMessage());
        }catch(Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + e.getMessage() + ")");
        }
        return response;
    }

    /**
     * sale, authorize and refund differ only in the type code they pass to capture. Because SALE
     * and AUTHORIZE are both "10", sale and authorize send identical requests.
     */
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard) throws PublicKeyMismatchException {
        return capture(signature, configuration, paymentCard, SALE);
    }

    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard) throws PublicKeyMismatchException {
        return capture(signature, configuration, paymentCard, AUTHORIZE);
    }

    public PaymentCardDataResponse refund(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard) throws PublicKeyMismatchException {
        return capture(signature, configuration, paymentCard, REFUND);
    }
    
    /**
     * Voids a stored transaction identified by paymentCard's reference number. The request file
     * for that reference in the current batch is loaded. A record that is already a void or nets
     * to zero is reported as voided without contacting the host. A record with appended children
     * is reversed by an opposite SALE or REFUND for its net amount, and a record without children
     * is voided with a VOID request.
     */
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard) throws PublicKeyMismatchException {
        PaymentCardDataResponse payment = new PaymentCardDataResponse();
        try {
            validate(signature, configuration);
            String tid = configuration.get("HOST_SPAYSYS_TID");
            String batchId = getBatchId(tid);
            
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                // An empty reference number skips all work and returns payment with no fields set
                // here. A non-numeric reference makes parseInt throw, and the outer catch reports
                // that as "Unable to process void".
                if(!paymentCard.getRefNumber().isEmpty()) {
                    int refNumber = Integer.parseInt(paymentCard.getRefNumber());
                    Message message = new Message(new Request());
                    // The path is built from the archive directory, terminal id, batch id and
                    // reference. For example, tid T1, batch B7 and ref 12 give
                    // spaysys_batch_T1_B7_req_12.phn. If load throws, the outer catch reports the
                    // failure.
                    load(message, archive + "spaysys_batch_" + tid + "_"  + batchId + "_req_" + refNumber + ".phn");
                    
                    // A stored record counts as voided when its own type is VOID or when, for a SALE
                    // or REFUND, its net total, children included, comes to zero. For example, a 50.00 sale followed
                    // by an appended 50.00 refund nets to 0 and is reported as already voided.
                    if (message.getValue(3).equals(VOID) || ((message.getValue(3).equals(SALE) || message.getValue(3).equals(REFUND)) && getTotal(message) == 0)) {
                        payment.setProcessed(true);
                        payment.setCode("0");
                        payment.setMessage("Transaction was previously voided.");
                        payment.setRefNumber(Integer.toString(refNumber));
                    } else {
                        
                        // With children appended by adjust or by an earlier reversal, the record
                        // is reversed by a counter transaction for its whole net total rather than
                        // by VOID.
                        if(message.getMessages().iterator().hasNext()){
                            Message voidMessage = new Message(new Request());

                            String type = "";
                            // The counter type is REFUND for an original SALE and SALE for any
                            // other original, including a REFUND.
                            if(message.getValue(3).equals(SALE)){
                                type = REFUND;
                            }else{
                                type = SALE;
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            voidMessage.setString (  1,  "20"); // Class
                            voidMessage.setString (  2,  "6010"); // Base Version
                            voidMessage.setString (  3,  type); 
                            voidMessage.setString (  4,  sdf.format(new Date())); 
                            voidMessage.setString (  5,  configuration.get("HOST_SPAYSYS_TID")); 
                            voidMessage.setString (  6,  ""); 
                            voidMessage.setString (  7,  ""); 
                            // Field 8 carries the card data copied from the stored original, so
                            // the caller does not resend the card for a reversal.
                            voidMessage.setString (  8,  (String)message.getValue(8)); 
                            voidMessage.setString (  9,  ""); 
                            voidMessage.setString ( 10,  ""); 
                            voidMessage.setString ( 11,  ""); 
                            // The net total is sent as a positive amount. Example: a 50.00 sale
                            // with an appended 10.00 sale nets to 60.00, so a REFUND of 60.00 is
                            // sent.
                            voidMessage.setString (  12, Formatter.formatAmount(Math.abs(getTotal(message)), false)); 
                            voidMessage.setString ( 13,  ""); 
                            voidMessage.setString ( 14,  ""); 
                            voidMessage.setString ( 15,  ""); 
                            voidMessage.setString ( 16,  ""); 
                            voidMessage.setString ( 17,  ""); 
                            voidMessage.setString ( 18,  ""); 
                            voidMessage.setString ( 19,  ""); 
                            voidMessage.setString ( 20,  ""); 
                            voidMessage.setString ( 21,  ""); 
                            voidMessage.setString ( 22,  ""); 
                            
                            Response voidResponse = new Response();

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            voidMessage.write(out);

                            // send throws on a connection failure or an empty reply, and that
                            // exception reaches the outer catch.
                            voidResponse.read(new ByteArrayInputStream(send(configuration, out.toString())));

                            // From here the call counts as processed, even when the host declines.
                            payment.setProcessed(true);
                            if(voidResponse.getString(102) != null && voidResponse.getString(102).equals("6011")){
                                // Only a 6011 reply whose approval passes re is applied. Reply
                                // fields 102 to 116 are copied onto the reversal, which is
                                // appended as a child of the loaded record, and the whole record
                                // is saved under the original reference. When the host's field 112
                                // equals the full net amount, the record then nets to zero.
                                if(voidResponse.getString(104) != null && re.match(voidResponse.getString(104))){
                                    voidMessage.setString( 104,  voidResponse.getString(104));
                                    voidMessage.setString( 102,  voidResponse.getString(102));
                                    voidMessage.setString( 103,  voidResponse.getString(103));
                                    voidMessage.setString( 104,  voidResponse.getString(104));
                                    voidMessage.setString( 105,  voidResponse.getString(105));
                                    voidMessage.setString( 106,  voidResponse.getString(106));
                                    voidMessage.setString( 107,  voidResponse.getString(107));
                                    voidMessage.setString( 108,  voidResponse.getString(108));
                                    voidMessage.setString( 109,  voidResponse.getString(109));
                                    voidMessage.setString( 110,  voidResponse.getString(110));
                                    voidMessage.setString( 111,  voidResponse.getString(111));
                                    voidMessage.setString( 112,  voidResponse.getString(112));
                                    voidMessage.setString( 113,  voidResponse.getString(113));
                                    voidMessage.setString( 114,  voidResponse.getString(114));
                                    voidMessage.setString( 115,  voidResponse.getString(115));
                                    voidMessage.setString( 116,  voidResponse.getString(116));
                                    message.addMessage(voidMessage);
                                    saveMessage(hostName, batchId, tid, message, refNumber, false);
                                    
                                    payment.setCode("0");
                                    payment.setMessage(voidResponse.getString(105));
                                    payment.setApproval(voidResponse.getString(104));
                                    payment.setRefNumber(Integer.toString(refNumber));
                                    payment.setApprovedAmount(Formatter.parseAmount(voidResponse.getString(112)));
                                    payment.setBalance(Formatter.parseAmount(voidResponse.getString(113)));
                                }else{
                                    payment.setCode("1");
                                    payment.setMessage(voidResponse.getString(105));
                                    payment.setApproval(voidResponse.getString(104));
                                    payment.setRefNumber(Integer.toString(refNumber));
                                }
                            }else if(voidResponse.getString(102) != null && voidResponse.getString(102).equals("6090")){
                                // type is SALE or REFUND in this branch, so a 6090 reply returns
                                // code 1 with the text read under key "103".
                                payment.setCode(type.equals(GET_BALANCE) ? "0" : "1");
                                payment.setMessage(voidResponse.getString("103"));
                                payment.setRefNumber(Integer.toString(refNumber));
                            }else if(voidResponse.getString(102) != null && voidResponse.getString(102).equals("6091")){
                                payment.setCode("1");
                                payment.setMessage(voidResponse.getString("103"));
                                payment.setRefNumber(Integer.toString(refNumber));
                            }
                        }else{
                            // No children: a VOID request is sent instead. It carries the original
                            // card data in field 8 and the original reply's field 107 in field 17,
                            // and no amount in field 12.
                            Message voidMessage = new Message(new Request());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            voidMessage.setString (  1,  "20"); // Class
                            voidMessage.setString (  2,  "6010"); // Base Version
                            voidMessage.setString (  3,  VOID); 
                            voidMessage.setString (  4,  sdf.format(new Date())); 
                            voidMessage.setString (  5,  configuration.get("HOST_SPAYSYS_TID")); 
                            voidMessage.setString (  6,  ""); 
                            voidMessage.setString (  7,  ""); 
                            voidMessage.setString (  8,  (String)message.getValue(8));
                            voidMessage.setString (  9,  ""); 
                            voidMessage.setString ( 10,  ""); 
                            voidMessage.setString ( 11,  ""); 
                            voidMessage.setString ( 12,  ""); 
                            voidMessage.setString ( 13,  ""); 
                            voidMessage.setString ( 14,  ""); 
                            voidMessage.setString ( 15,  ""); 
                            voidMessage.setString ( 16,  ""); 
                            voidMessage.setString ( 17,  (String)message.getValue(107)); 
                            voidMessage.setString ( 18,  ""); 
                            voidMessage.setString ( 19,  ""); 
                            voidMessage.setString ( 20, "");
                            voidMessage.setString ( 21, "");
                            voidMessage.setString ( 22, "");
                            Response voidResponse = new Response();

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            voidMessage.write(out);

                            voidResponse.read(new ByteArrayInputStream(send(configuration, out.toString())));

                            payment.setProcessed(true);
                            if(voidResponse.getString(102) != null && voidResponse.getString(102).equals("6011")){
                                if(voidResponse.getString(104) != null && re.match(voidResponse.getString(104))){

                                    voidMessage.setString(104,  voidResponse.getString(104));
                                    voidMessage.setString(108,  voidResponse.getString(108));
                                    voidMessage.setString(112,  voidResponse.getString(112));
                                    voidMessage.setString(113,  voidResponse.getString(113));
                                    voidMessage.setString(116,  voidResponse.getString(116));
                                    // Only the VOID message, with reply fields 104, 108, 112, 113
                                    // and 116, is saved under the original reference number. Its
                                    // field 3 is VOID, which the check above treats as already
                                    // voided if this reference is loaded again.
                                    saveMessage(hostName, batchId, tid, voidMessage, refNumber, false);

                                    payment.setCode("0");
                                    payment.setMessage(voidResponse.getString(105));
                                    payment.setApproval(voidResponse.getString(104));
                                    payment.setRefNumber(Integer.toString(refNumber));
                                    payment.setApprovedAmount(Formatter.parseAmount(voidResponse.getString(112)));
                                    payment.setBalance(Formatter.parseAmount(voidResponse.getString(113)));
                                }else{
                                    payment.setCode("1");
                                    payment.setMessage(voidResponse.getString(105));
                                    payment.setApproval(voidResponse.getString(104));
                                    payment.setRefNumber(Integer.toString(refNumber));
                                }
                            }else if(voidResponse.getString(102) != null && voidResponse.getString(102).equals("6090")){
                                // Unlike the reversal branch, a 6090 reply here is code 1 without
                                // any check of the type.
                                payment.setCode("1");
                                payment.setMessage(voidResponse.getString("103"));
                                payment.setRefNumber(Integer.toString(refNumber));
                            }else if(voidResponse.getString(102) != null && voidResponse.getString(102).equals("6091")){
                                payment.setCode("1");
                                payment.setMessage(voidResponse.getString("103"));
                                payment.setRefNumber(Integer.toString(refNumber));
                            }
                        }
                    }
                }
            }
        }catch(PublicKeyMismatchException p) {
            Log.e(p);
            throw p;
        }catch(Exception e) {
            Log.e(e);
            payment.setProcessed(false);
            payment.setCode("1");
            payment.setMessage("Unable to process void (" + e.getMessage() + ")");
            payment.setRefNumber("0");
        }
        return payment;
    }
    /**
     * Changes the amount of a stored SALE or REFUND to the card's subtotal plus tip. The
     * difference is sent as a further SALE or REFUND, and the approved reply is appended to the
     * stored record. A record that is a void or nets to zero is reported as previously voided, and
     * any other type is reported as not adjustable. In both of those cases the code is 0 and the
     * host is not contacted.
     */
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard) throws PublicKeyMismatchException {
        PaymentCardDataResponse payment = new PaymentCardDataResponse();
        try {
            validate(signature, configuration);
            String tid = configuration.get("HOST_SPAYSYS_TID");
            String batchId = getBatchId(tid);
            
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                // As in cancel, an empty reference returns payment untouched, and a non-numeric
                // one ends in the outer catch.
                if(!paymentCard.getRefNumber().isEmpty()) {
                    int refNumber = Integer.parseInt(paymentCard.getRefNumber());
                    Message message = new Message(new Request());
                    load(message, archive + "spaysys_batch_" + tid + "_"  + batchId + "_req_" + refNumber + ".phn");
                    
                    // Unlike cancel, the zero-total test here applies to every record type, not
                    // only SALE and REFUND.
                    if (message.getValue(3).equals(VOID) || getTotal(message) == 0) {
                        payment.setProcessed(true);
                        payment.setCode("0");
                        payment.setMessage("Transaction was previously voided");
                        payment.setRefNumber(Integer.toString(refNumber));
                    } else {
                        if(!message.getValue(3).equals(SALE) && !message.getValue(3).equals(REFUND) ) {
                            payment.setProcessed(true);
                            payment.setCode("0");
                            payment.setMessage("Transaction cannot be adjusted.");
                            payment.setRefNumber(Integer.toString(refNumber));
                        } else {
                            // Worked example: a stored 4000 sale with card subtotal 4000 and tip
                            // 600 gives newAmount 4600, origAmount 4000 and adjustAmount 600.
                            // Dropping the tip back to 0 afterwards gives 4000 - 4600 = -600.
                            // Math.abs turns a stored refund's negative total positive, so the
                            // same arithmetic works for refunds.
                            long newAmount = paymentCard.getTip() + paymentCard.getSubTotal();
                            long origAmount = Math.abs(getTotal(message));
                            long adjustAmount = (newAmount - origAmount);
                            // A zero difference sends nothing and returns payment with no fields
                            // set here.
                            if(adjustAmount != 0){
                                Message adjustMessage = new Message(new Request());
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                adjustMessage.setString (  1,  "20"); // Class
                                adjustMessage.setString (  2,  "6010"); // Base Version
                                // For an original SALE, a positive difference sends SALE and a
                                // negative one sends REFUND; for an original REFUND the direction
                                // is reversed. Example: a 2000 refund raised to 2500 gives +500
                                // and sends REFUND 500, while lowering it to 1500 gives -500 and
                                // sends SALE 500.
                                adjustMessage.setString (  3,  ((message.getValue(3).equals(SALE)) ? (adjustAmount <= 0 ? REFUND : SALE) : (adjustAmount > 0 ? REFUND : SALE))); 
                                adjustMessage.setString (  4,  sdf.format(new Date())); 
                                adjustMessage.setString (  5,  configuration.get("HOST_SPAYSYS_TID")); 
                                adjustMessage.setString (  6,  ""); 
                                adjustMessage.setString (  7,  ""); 
                                adjustMessage.setString (  8,  (String)message.getValue(8)); 
                                adjustMessage.setString (  9,  ""); 
                                adjustMessage.setString ( 10,  ""); 
                                adjustMessage.setString ( 11,  ""); 
                                // Only the magnitude is sent; field 3 carries the direction.
                                adjustMessage.setString (  12, Formatter.formatAmount(Math.abs(adjustAmount), false)); 
                                adjustMessage.setString ( 13,  ""); 
                                adjustMessage.setString ( 14,  ""); 
                                adjustMessage.setString ( 15,  ""); 
                                adjustMessage.setString ( 16,  ""); 
                                adjustMessage.setString ( 17,  ""); 
                                adjustMessage.setString ( 18,  ""); 
                                adjustMessage.setString ( 19,  ""); 
                                adjustMessage.setString ( 20,  ""); 
                                adjustMessage.setString ( 21,  ""); 
                                adjustMessage.setString ( 22,  ""); 
                                
                                Response voidResponse = new Response();

                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                adjustMessage.write(out);

                                voidResponse.read(new ByteArrayInputStream(send(configuration, out.toString())));

                                payment.setProcessed(true);
                                if(voidResponse.getString(102) != null && voidResponse.getString(102).equals("6011")){
                                    // An approved reply stores fields 104, 108, 112, 113 and 116
                                    // on the adjustment, appends it as a child and saves the whole
                                    // record, so getTotal on the next cancel or adjust includes
                                    // it.
                                    if(voidResponse.getString(104) != null && re.match(voidResponse.getString(104))){
                                        adjustMessage.setString(104,  voidResponse.getString(104));
                                        adjustMessage.setString(108,  voidResponse.getString(108));
                                        adjustMessage.setString(112,  voidResponse.getString(112));
                                        adjustMessage.setString(113,  voidResponse.getString(113));
                                        adjustMessage.setString(116,  voidResponse.getString(116));
                                        message.addMessage(adjustMessage);
                                        saveMessage(hostName, batchId, tid, message, refNumber, false);

                                        payment.setCode("0");
                                        payment.setMessage(voidResponse.getString(105));
                                        payment.setApproval(voidResponse.getString(104));
                                        payment.setRefNumber(Integer.toString(refNumber));
                                        // The reported approved amount is the prior net total plus
                                        // the host's field 112, or minus it when the difference is
                                        // negative. In the 4000 + 600 example this gives 4600.
                                        payment.setApprovedAmount(origAmount + (adjustAmount < 0 ? -1 : 1) * Formatter.parseAmount(voidResponse.getString(112)));
                                        payment.setBalance(Formatter.parseAmount(voidResponse.getString(113)));
                                    }else{
                                        payment.setCode("1");
                                        payment.setMessage(voidResponse.getString(105));
                                        payment.setApproval(voidResponse.getString(104));
                                        payment.setRefNumber(Integer.toString(refNumber));
                                    }
                                }else if(voidResponse.getString(102) != null && voidResponse.getString(102).equals("6090")){
                                    // 6090 and 6091 both return code 1 with the text read under
                                    // key "103".
                                    payment.setCode("1");
                                    payment.setMessage(voidResponse.getString("103"));
                                    payment.setRefNumber(Integer.toString(refNumber));
                                }else if(voidResponse.getString(102) != null && voidResponse.getString(102).equals("6091")){
                                    payment.setCode("1");
                                    payment.setMessage(voidResponse.getString("103"));
                                    payment.setRefNumber(Integer.toString(refNumber));
                                }
                            }
                        }
                    }
                }
            }
        }catch(PublicKeyMismatchException p) {
            Log.e(p);
            throw p;
        }catch(Exception e) {
            Log.e(e);
            payment.setProcessed(false);
            payment.setCode("1");
            payment.setMessage("Unable to process adjust (" + e.getMessage() + ")");
            payment.setRefNumber("0");
        }
        return payment;
    }
    
    /**
     * Sends one new card transaction of the given type and, when it is approved, saves it as a new
     * record in the batch. A fresh reference number is taken before the request is built and is
     * reported whether or not the host approves. The amount is subtotal plus tip; for example,
     * subtotal 2500 and tip 300 send 2800 through Formatter.formatAmount. On failure, the message
     * is the exception text alone and no reference number is set.
     */
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard, String type) throws PublicKeyMismatchException {
        PaymentCardDataResponse payment = new PaymentCardDataResponse();
        try {
            validate(signature, configuration);
            String tid = configuration.get("HOST_SPAYSYS_TID");
            String batchId = getBatchId(tid);
            
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                Message message = new Message(new Request());
                // The reference number is taken inside the batch lock, so concurrent captures on
                // one batch cannot interleave between number assignment and save.
                int refNumber = getReferenceNumber(settings, hostName, batchId, tid);
                
                // Field 4 holds the local time as fourteen digits, year through seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                
                long amount = paymentCard.getSubTotal() + paymentCard.getTip();
                // Track 2 data and card number arrive Base64 encoded. Each is decoded and then
                // passed through the inherited decryptClientData helpers. A null field stays null
                // and is not decoded.
                byte[] encryptedTrack = paymentCard.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(paymentCard.getTrack2().getBytes()));
                String encryptedNumber = paymentCard.getNumber() == null ? null : decryptClientDataToString(Base64.decode(paymentCard.getNumber().getBytes()));
                
                message.setString (  1,  "20"); // Class
                message.setString (  2,  "6010"); // Base Version
                message.setString (  3,  type); 
                message.setString (  4,  sdf.format(new Date())); 
                message.setString (  5,  configuration.get("HOST_SPAYSYS_TID")); 
                message.setString (  6,  ""); 
                message.setString (  7,  ""); 
                // Field 8 takes the track data when it is present and non-empty, otherwise the
                // card number; with neither, it is null. The byte array becomes a String in the
                // platform default charset.
                message.setString (  8, (encryptedTrack == null || encryptedTrack.length == 0 ? encryptedNumber : new String(encryptedTrack))); 
                message.setString (  9,  ""); 
                message.setString ( 10,  ""); 
                message.setString ( 11,  ""); 
                message.setString (  12, Formatter.formatAmount(amount, false)); 
                message.setString ( 13,  ""); 
                message.setString ( 14,  ""); 
                message.setString ( 15,  ""); 
                message.setString ( 16,  ""); 
                message.setString ( 17,  ""); 
                message.setString ( 18,  ""); 
                message.setString ( 19,  ""); 
                message.setString ( 20,  ""); 
                message.setString ( 21,  ""); 
                message.setString ( 22,  ""); 
                
                Response captureResponse = new Response();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                message.write(out);
                
                captureResponse.read(new ByteArrayInputStream(send(configuration, out.toString())));
                
                payment.setProcessed(true);
                if(captureResponse.getString(102) != null && captureResponse.getString(102).equals("6011")){
                    // Only an approved 6011 reply is saved. Reply fields 102 to 116 are copied
                    // onto the request, so getTotal and setBatchSummary can later read field 112
                    // and cancel can read field 107. A 6011 reply that fails the approval pattern
                    // returns code 1 and is not saved, so getTransactions never sees it at close.
                    if(captureResponse.getString(104) != null && re.match(captureResponse.getString(104))){
                        message.setString( 104,  captureResponse.getString(104));
                        message.setString( 102,  captureResponse.getString(102));
                        message.setString( 103,  captureResponse.getString(103));
                        message.setString( 104,  captureResponse.getString(104));
                        message.setString( 105,  captureResponse.getString(105));
                        message.setString( 106,  captureResponse.getString(106));
                        message.setString( 107,  captureResponse.getString(107));
                        message.setString( 108,  captureResponse.getString(108));
                        message.setString( 109,  captureResponse.getString(109));
                        message.setString( 110,  captureResponse.getString(110));
                        message.setString( 111,  captureResponse.getString(111));
                        message.setString( 112,  captureResponse.getString(112));
                        message.setString( 113,  captureResponse.getString(113));
                        message.setString( 114,  captureResponse.getString(114));
                        message.setString( 115,  captureResponse.getString(115));
                        message.setString( 116,  captureResponse.getString(116));
                        
                        saveMessage(hostName, batchId, tid, message, refNumber, false);
                        
                        payment.setCode("0");
                        payment.setMessage(captureResponse.getString(105));
                        payment.setApproval(captureResponse.getString(104));
                        payment.setRefNumber(Integer.toString(refNumber));
                        payment.setApprovedAmount(Formatter.parseAmount(captureResponse.getString(112)));
                        payment.setBalance(Formatter.parseAmount(captureResponse.getString(113)));
                    }else{
                        payment.setCode("1");
                        payment.setMessage(captureResponse.getString(105));
                        payment.setApproval(captureResponse.getString(104));
                        payment.setRefNumber(Integer.toString(refNumber));
                    }
                }else if(captureResponse.getString(102) != null && captureResponse.getString(102).equals("6090")){
                    // A 6090 reply counts as success, code 0, only for balance inquiries.
                    payment.setCode(type.equals(GET_BALANCE) ? "0" : "1");
                    payment.setMessage(captureResponse.getString("103"));
                    payment.setRefNumber(Integer.toString(refNumber));
                }else if(captureResponse.getString(102) != null && captureResponse.getString(102).equals("6091")){
                    payment.setCode("1");
                    payment.setMessage(captureResponse.getString("103"));
                    payment.setRefNumber(Integer.toString(refNumber));
                }
            }
        }catch(PublicKeyMismatchException p) {
            Log.e(p);
            throw p;
        }catch(Exception e) {
            Log.e(e);
            payment.setProcessed(false);
            payment.setCode("1");
            payment.setMessage("" + e.getMessage());
        }
        return payment;
    }
    
    /**
     * Posts one serialized request to HOST_SPAYSYS_URL and returns the reply payload without its
     * framing bytes. The call blocks on the Codename One network queue until the request finishes.
     * Timeout settings are parsed before the try block, so a non-numeric value throws
     * NumberFormatException directly. Every failure inside the try, an empty reply included, is
     * logged and rethrown with a message starting "Unable to connect to spaysys".
     */
    private byte[] send(Map<String, String> configuration, final String message) throws Exception { 
        // -1 marks a timeout that is not configured, and such a value is never passed to
        // setTimeout.
        int connectTimeout = -1;
        if (configuration.get("HOST_SPAYSYS_CONNECT_TIMEOUT") != null) {
            connectTimeout = Integer.parseInt(configuration.get("HOST_SPAYSYS_CONNECT_TIMEOUT"));
        }
        int readTimeout = -1;
        if (configuration.get("HOST_SPAYSYS_READ_TIMEOUT") != null) {
            readTimeout = Integer.parseInt(configuration.get("HOST_SPAYSYS_READ_TIMEOUT"));
        }
        try {
            // The second constructor argument true makes the request a POST; setPost(true) below
            // sets the same thing.
            ConnectionRequest request = new ConnectionRequest(configuration.get("HOST_SPAYSYS_URL"), true) {
                
                // Filled by readResponse. It stays null when no body was read, which
                // getResponseCode turns into 0.
                byte[] responseData = null;
                String errorMsg = null;

                @Override
                protected void readResponse(InputStream input) throws IOException {
                    InputStreamReader reader = new InputStreamReader(input);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int cc = reader.read();
                    if (cc != 2) {
                        throw new IOException("Problem reading response from Secure Payment Systems (missing STX/ACK)");
                    }
                    while ((cc=reader.read()) != -1 && cc != 3) {
                        out.write(cc);
                    }
                    reader.close();
                    if (PaymentHandler.this.debug) {
                        Log.p("Response:" + out);
                    }
                    responseData = out.toByteArray();
                }

                @Override
                public byte[] getResponseData(){
                    return responseData;
                }

                @Override
                public int getResponseCode() {
                    // Reports 200 only when a non-empty payload was read, so send treats an empty
                    // reply as a failure whatever the HTTP status was.
                    return (responseData == null || responseData.length == 0) ? 0 : 200;
                }
                
                @Override
                protected void buildRequestBody(OutputStream out) throws IOException {
                    String version = Util.encodeUrl(message);
                    if(PaymentHandler.this.debug) {
                        Log.p("Message:" + message);
                    }
                    out.write("packet=".getBytes());
                    out.write(2);
                    out.write(version.getBytes());
                    out.write(3);
                    out.flush();
                    out.close();
                }
            };
            
            // Both settings go to the same setTimeout, so when both keys are present the read
            // timeout, applied second, is the value left in effect.
            if (connectTimeout != -1) {
                request.setTimeout(connectTimeout);
            }
    
            if (readTimeout != -1) {
                request.setTimeout(readTimeout);
            }

            request.setContentType("application/x-www-form-urlencoded");
            request.setPost(true);
            request.addExceptionListener(evt -> {});

            // Blocks until the request completes. On success, readResponse has filled responseData
            // before the status check below.
            NetworkManager.getInstance().addToQueueAndWait(request);
            if(request.getResponseCode() == 200) {
                return  request.getResponseData();
            }
            
            throw new Exception(request.getResponseErrorMessage());
            
        } catch(Exception ex) {
            Log.e(ex);
            throw new Exception("Unable to connect to spaysys (" + ex.getMessage() + ")");
        }
    } 
    
    

    @Override
    public void validate(Signature signature, Map<String, String> configuration) throws Exception {
        super.validate(signature, configuration);
        if(!configuration.containsKey("HOST_SPAYSYS_TID") || !configuration.containsKey("HOST_SPAYSYS_URL") ){
            throw new Exception("Configuration for Secure Payment Systems missing params, contact support");
        }
    }

    /**
     * Reconciles the caller's reference list with the batch's stored request files and builds the
     * batch close request. Each file whose reference is listed is loaded into payments and
     * totalled. Each listed reference without a file must appear among the archived references and
     * is moved into archives. Unlisted files either abort the close with a ProtocolException or,
     * when HOST_SPAYSYS_IGNORE_ORPHAN_PAYMENTS is true, are marked as orphans and saved back.
     */
    private Message getTransactions(Map<String, String> configuration, String batchId, String terminalId, ArrayList<String> references, Vector payments, Vector archives) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String prefix = "spaysys_batch_" + terminalId + "_" + batchId + "_req_";
        String[] files = new File(archive).list(new RequestFilter(prefix));
        // A working copy: references are removed as they are matched, so whatever remains after
        // the loop had no request file. The caller's list is left unchanged.
        ArrayList<String> copy = new ArrayList(references);
        Message batchClose = new Message(new BatchCloseRequest());
        StringBuffer errorMsg = new StringBuffer();
        BatchSummary summary = new BatchSummary();
        
        // A null listing is treated as no files at all.
        if (files != null){
            for(int x = 0; x < files.length; x++) {
                Message message = new Message(new Request());
                // The reference is the file name without the prefix and the four-character
                // extension; for example, spaysys_batch_T1_B7_req_12.phn gives 12.
                String ref = files[x].substring(prefix.length(), files[x].length() - 4);
                try{
                    
                    load(message, archive + files[x]);
                }catch(Exception ex){
                    Log.e(ex);
                    // A load failure is fatal when the file is one of the listed payments or when
                    // orphans are not ignored. Otherwise it is logged, and the file is handled as
                    // an orphan below.
                    if(copy.contains(ref) || !Boolean.parseBoolean(configuration.get("HOST_SPAYSYS_IGNORE_ORPHAN_PAYMENTS"))){
                        throw ex;
                    }
                }
                
                // remove drops one occurrence only, so a reference listed twice leaves one copy
                // behind, and that copy must also be found among the archived references.
                if(copy.contains(ref)) {
                    payments.addElement(message);
                    copy.remove(ref);
                    setBatchSummary(summary, message);
                   
                }else {
                    //If we are here we may need load the message in order to get summary stats 
                    if(!Boolean.parseBoolean(configuration.get("HOST_SPAYSYS_IGNORE_ORPHAN_PAYMENTS"))){
                        // Each unaccounted file appends its field 12 amount and its reference to a
                        // single message, in the form "<amount> (Ref:7) ".
                        if(errorMsg.length() == 0) {
                            errorMsg.append("Following payments were not accounted for: ");
                        }
                        errorMsg.append(((String)message.getValue(12)) + " (Ref:" + ref + ") "); // Total
                    }else{
                        try {
                            // With orphans ignored, the file is reloaded into a fresh Message,
                            // flagged through setOrphan and saved under the same reference. A
                            // failure at this step is only logged.
                            Message orphan = new Message();
                            load(orphan, archive + files[x]);
                            setOrphan(orphan, true);
                            saveMessage(hostName, getBatchId(terminalId), terminalId, orphan, Long.parseLong(ref),  false);
                        }catch(Exception ex2) {
                            Log.e(ex2);
                        }
                    }
                }
            }
        }
        
        // All unaccounted payments are reported together, before any close request is built.
        if(errorMsg.length() > 0) {
            throw new ProtocolException(errorMsg.append("Refresh all terminals and try again. If the problem persists, contact support personnel.").toString());
        }
        
        // Listed references without a request file must be known archived references. Each match
        // is removed from the archive list, so a single archived entry cannot satisfy a duplicate
        // reference twice.
        if (!copy.isEmpty()) {
            ArrayList<String> archiveReferences = getArchiveReferences(hostName, batchId, terminalId);
            for(String reference : copy) {
                if(!archiveReferences.contains(reference)){
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
                archiveReferences.remove(reference);
                archives.addElement(reference);
            }
        }
        
        // The close request uses fields 201 onward. Its counts and amounts come only from the
        // listed payments loaded above, not from orphans or archived references.
        batchClose.setString( 201,  "20"); // Class
        batchClose.setString( 202,  "6030"); // Base Version
        batchClose.setString( 203,  "40"); // Close Network Batch
        batchClose.setString( 204,  sdf.format(new Date())); 
        batchClose.setString( 205,  configuration.get("HOST_SPAYSYS_TID")); 
        batchClose.setString( 206,  ""); 
        batchClose.setString( 207,  ""); 
        batchClose.setString( 208,  Integer.toString(summary.transPurchaseCount)); 
        batchClose.setString( 209,  Formatter.formatAmount(summary.transPurchaseAmount)); 
        batchClose.setString( 210,  Integer.toString(summary.creditCount)); 
        batchClose.setString( 211,  Formatter.formatAmount(summary.creditAmount)); 
        batchClose.setString( 212,  Integer.toString(summary.voidCount)); 
        batchClose.setString( 213,  Formatter.formatAmount(summary.voidAmount)); 
        batchClose.setString( 214,  "5"); 
        batchClose.setString( 215,  ""); 
        batchClose.setString( 216,  Integer.toString(summary.activationCount)); 
        batchClose.setString( 217,  Formatter.formatAmount(summary.activationAmount)); // Total
        batchClose.setString( 218,  Integer.toString(summary.balanceIncCount)); 
        batchClose.setString( 219,  Formatter.formatAmount(summary.balanceIncAmount)); 
        batchClose.setString( 220,  Integer.toString(summary.activationInStoreCreditCount)); 
        batchClose.setString( 221,  Formatter.formatAmount(summary.activationInStoreCreditAmount));
        batchClose.setString( 222,  Integer.toString(summary.balanceIncInStoreCreditCount)); 
        batchClose.setString( 223,  Formatter.formatAmount(summary.balanceIncInStoreCreditAmount));
        batchClose.setString( 224,  Integer.toString(summary.balanceIncAdjustCount)); 
        batchClose.setString( 225,  Formatter.formatAmount(summary.balanceIncAdjustAmount)); 
        batchClose.setString( 226,  Integer.toString(summary.transPurchaseAdjustCount)); 
        batchClose.setString( 227,  Formatter.formatAmount(summary.transPurchaseAdjustAmount)); // Total
        batchClose.setString( 228,  Integer.toString(summary.activationByRangeCount)); 
        batchClose.setString( 229,  Formatter.formatAmount(summary.activationByRangeAmount));
        batchClose.setString( 230,  Integer.toString(summary.transPurchaseCashBackCount)); 
        batchClose.setString( 231,  Formatter.formatAmount(summary.transPurchaseCashBackAmount));
   
        return batchClose;
    }
    /**
     * Adds a stored record and, recursively, every appended child to the summary by type code,
     * using the host amount in field 112. SALE, and so AUTHORIZE, goes to the purchase totals, and
     * REFUND goes to the in-store-credit balance totals. Types without a branch, such as
     * ACTIVATE_REFUND, GET_BALANCE and TRANSFER_BALANCE, add nothing. Example: a 40.00 sale with
     * an appended 6.00 sale adds 2 to the purchase count and 46.00 to its amount.
     */
    private void setBatchSummary(BatchSummary summary, com.selnoto.host.Message message) {
        if(message.getValue(3).equals(SALE)){
            summary.transPurchaseCount++;
            summary.transPurchaseAmount += Formatter.parseAmount((String)message.getValue(112));
        }else if(message.getValue(3).equals(VOID)){
            summary.voidCount++;
            summary.voidAmount += Formatter.parseAmount((String)message.getValue(112));
        }else if(message.getValue(3).equals(ACTIVATE_PURCHASE)){
            summary.activationCount++;
            summary.activationAmount += Formatter.parseAmount((String)message.getValue(112));
        }else if(message.getValue(3).equals(ADD_BALANCE)){
            summary.balanceIncCount++;
            summary.balanceIncAmount += Formatter.parseAmount((String)message.getValue(112));
        }else if(message.getValue(3).equals(REFUND)){
            summary.balanceIncInStoreCreditCount++;
            summary.balanceIncInStoreCreditAmount += Formatter.parseAmount((String)message.getValue(112));
        }
        
        Iterator<com.selnoto.host.Message> it = message.getMessages().iterator();
        while(it.hasNext()) {
            setBatchSummary(summary, it.next());
        }
    }
    
    /**
     * Net amount of a record tree. Field 112 counts positive for SALE (and AUTHORIZE), negative
     * for REFUND and zero for any other type, and the net of each child is added. Example: a 50.00
     * sale with children refund 20.00 and sale 5.00 gives 35.00. cancel and adjust treat a zero
     * result as fully reversed.
     */
    private long getTotal(com.selnoto.host.Message message) {
        long total = 0;
        if(message.getValue(3).equals(SALE)){
            total += Formatter.parseAmount((String)message.getValue(112));
        }else if(message.getValue(3).equals(REFUND)){
            total -= Formatter.parseAmount((String)message.getValue(112));
        }
        Iterator<com.selnoto.host.Message> it = message.getMessages().iterator();
        while(it.hasNext()) {
            total += getTotal(it.next());
        }
        return total;
    }
    
    /**
     * Throws BatchNotFoundException instead of returning null. openBatch uses that to create a
     * batch, and closeBatch uses it to report a batch that is already closed.
     */
    private String getBatchId(String terminalId) throws BatchNotFoundException {
        if(!batches.containsKey(terminalId)) {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return (String) batches.get(terminalId);
    }
    
    /**
     * Tests the given id with batches.contains. Callers pass the batch id they got from getBatchId
     * and call this inside the batch lock, so a removal made by a concurrent close is caught.
     */
    private boolean isClosed(String terminalId) {
        return !batches.contains(terminalId);
    }
    
    /**
     * Loads a stored request file into message, passing false as the third argument of the
     * inherited load.
     */
    protected void load(Message message, String filePath) throws Exception {
        load(message, filePath, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard) throws IOException, PublicKeyMismatchException {
        // Registration is refused on every call for this host.
        throw new IOException("Secure Payment Systems does not support register");
    }

    
    
    /**
     * Removes the last '.' from the string. Examples: "12.50" gives "1250", ".5" gives "5", "."
     * gives "", and "12." gives "12". A string without a dot, or null, gives null.
     */
    private String getLongString(String str) {
        if (str != null) {
            int index = str.lastIndexOf('.');
            if (index == 0) {
                return index < str.length()-1 ? str.substring(index + 1) : "";
            }
            if (index > 0) {
                return str.substring(0, index) + (index == str.length() - 1 ? "" : str.substring(index + 1));
            }
        }
        return null;
    }
      
    /**
     * An AVS data value of exactly "R" selects ACTIVATE_REFUND; any other value, null included,
     * activates as a purchase.
     */
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard) throws PublicKeyMismatchException{
        if(paymentCard.getAvsData() != null && paymentCard.getAvsData().equals("R")){
            return capture(signature, configuration, paymentCard, ACTIVATE_REFUND);
        }else{
            return capture(signature, configuration, paymentCard, ACTIVATE_PURCHASE);
        }
        
    }
    
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard) throws PublicKeyMismatchException{
         return capture(signature, configuration, paymentCard, ADD_BALANCE);
    }
    
    /**
     * A plain capture with type GET_BALANCE, which makes capture return code 0 for a 6090 reply.
     */
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> configuration, PaymentCardData paymentCard) throws PublicKeyMismatchException {
         return capture(signature, configuration, paymentCard, GET_BALANCE);
    }

    /**
     * Moves balance between two cards in one TRANSFER_BALANCE request. Field 8 carries the
     * destination card and field 9 the source card, each as track data when present and as card
     * number otherwise, and field 12 is sent empty. Replies map as in capture, except that 6090 is
     * always code 1. An approved transfer only updates the in-memory message and is not saved, so
     * getTransactions does not find it at close.
     */
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> configuration, PaymentCardData fromPaymentCard, PaymentCardData toPaymentCard) throws PublicKeyMismatchException {
        PaymentCardDataResponse payment = new PaymentCardDataResponse();
        try {
            validate(signature, configuration);
            String tid = configuration.get("HOST_SPAYSYS_TID");
            String batchId = getBatchId(tid);
            
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                Message message = new Message(new Request());
                int refNumber = getReferenceNumber(settings, hostName, batchId, tid, false);
                
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                
                byte[] toEncryptedTrack = toPaymentCard.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(toPaymentCard.getTrack2().getBytes()));
                byte[] fromEncryptedTrack = fromPaymentCard.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(fromPaymentCard.getTrack2().getBytes()));
                
                String toEncryptedNumber = toPaymentCard.getNumber() == null ? null : decryptClientDataToString(Base64.decode(toPaymentCard.getNumber().getBytes()));
                String fromEncryptedNumber = fromPaymentCard.getNumber() == null ? null : decryptClientDataToString(Base64.decode(fromPaymentCard.getNumber().getBytes()));
                
                message.setString (  1,  "20"); // Class
                message.setString (  2,  "6010"); // Base Version
                message.setString (  3,  TRANSFER_BALANCE); 
                message.setString (  4,  sdf.format(new Date())); 
                message.setString (  5,  configuration.get("HOST_SPAYSYS_TID")); 
                message.setString (  6,  ""); 
                message.setString (  7,  ""); 
                message.setString (  8, (toEncryptedTrack == null || toEncryptedTrack.length == 0) ? toEncryptedNumber : new String(toEncryptedTrack)); 
                message.setString (  9, (fromEncryptedTrack == null || fromEncryptedTrack.length == 0) ? fromEncryptedNumber : new String(fromEncryptedTrack)); 
                
                message.setString ( 10,  ""); 
                message.setString ( 11,  ""); 
                message.setString (  12, ""); 
                message.setString ( 13,  ""); 
                message.setString ( 14,  ""); 
                message.setString ( 15,  ""); 
                message.setString ( 16,  ""); 
                message.setString ( 17,  ""); 
                message.setString ( 18,  ""); 
                message.setString ( 19,  ""); 
                message.setString ( 20,  ""); 
                message.setString ( 21,  ""); 
                message.setString ( 22,  ""); 
                
                Response captureResponse = new Response();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                message.write(out);
                
                captureResponse.read(new ByteArrayInputStream(send(configuration, out.toString())));
                
                payment.setProcessed(true);
                if(captureResponse.getString(102) != null && captureResponse.getString(102).equals("6011")){
                    if(captureResponse.getString(104) != null && re.match(captureResponse.getString(104))){
                        message.setString( 104,  captureResponse.getString(104));
                        message.setString( 108,  captureResponse.getString(108));
                        message.setString( 112,  captureResponse.getString(112));
                        message.setString( 113,  captureResponse.getString(113));
                        message.setString( 116,  captureResponse.getString(116));
                        
                        payment.setCode("0");
                        payment.setMessage(captureResponse.getString(105));
                        payment.setApproval(captureResponse.getString(104));
                        payment.setRefNumber(Integer.toString(refNumber));
                        payment.setApprovedAmount(Formatter.parseAmount(captureResponse.getString(112)));
                        payment.setBalance(Formatter.parseAmount(captureResponse.getString(113)));
                    }else{
                        payment.setCode("1");
                        payment.setMessage(captureResponse.getString(105));
                        payment.setApproval(captureResponse.getString(104));
                        payment.setRefNumber(Integer.toString(refNumber));
                    }
                }else if(captureResponse.getString(102) != null && captureResponse.getString(102).equals("6090")){
                    payment.setCode("1");
                    payment.setMessage(captureResponse.getString("103"));
                    payment.setRefNumber(Integer.toString(refNumber));
                }else if(captureResponse.getString(102) != null && captureResponse.getString(102).equals("6091")){
                    payment.setCode("1");
                    payment.setMessage(captureResponse.getString("103"));
                    payment.setRefNumber(Integer.toString(refNumber));
                }
            }
        }catch(PublicKeyMismatchException p) {
            Log.e(p);
            throw p;
        }catch(Exception e) {
            Log.e(e);
            payment.setProcessed(false);
            payment.setCode("1");
            payment.setMessage("" + e.getMessage());
        }
        return payment;
    }

    @Override
    public boolean ping() {
        return true;
    }
    /**
     * Running counts and amounts for one close request, each pair written to a pair of close
     * fields in getTransactions. A new instance starts every field at zero.
     */
    private class BatchSummary {
        int transPurchaseCount = 0;
        long transPurchaseAmount = 0;
        int creditCount = 0;
        long creditAmount = 0;
        int voidCount = 0;
        long voidAmount = 0;
        int activationCount = 0;
        long activationAmount = 0;
        int balanceIncCount = 0;
        long balanceIncAmount = 0;
        int activationInStoreCreditCount = 0;
        long activationInStoreCreditAmount = 0;
        int balanceIncInStoreCreditCount = 0;
        long balanceIncInStoreCreditAmount = 0;
        int balanceIncAdjustCount = 0;
        long balanceIncAdjustAmount = 0;
        int transPurchaseAdjustCount = 0;
        long transPurchaseAdjustAmount = 0;
        int activationByRangeCount = 0;
        long activationByRangeAmount = 0;
        int transPurchaseCashBackCount = 0;
        long transPurchaseCashBackAmount = 0;
    }
}
