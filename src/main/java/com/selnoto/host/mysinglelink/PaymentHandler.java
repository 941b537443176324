/*
 * Connects the point-of-sale host layer to the MYSINGLELINK payment gateway. It turns sale,
 * refund, void, tip adjustment, gift and batch-close calls into Message requests, posts them as
 * form data and maps the gateway's Response back to a PaymentCardDataResponse. Payment, gift and
 * close operations first validate the signature and the required parameters, then look up the
 * merchant's open batch id in the shared batches map, which openBatch fills and closeBatch
 * empties. Approved payments are archived as per-reference request files; void and adjust rewrite
 * those records, and closeBatch reconciles them against the terminal's reference list before
 * settling. Gateway ResponseCode "1" means approved and is reported to callers as code "0".
 */
package com.selnoto.host.mysinglelink;

import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.Base64;
import com.selnoto.host.GiftHandler;
import com.selnoto.host.MetaData;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * MYSINGLELINK Payment Handler
 */

public class PaymentHandler extends PaymentHandlerAdapter implements GiftHandler {
    
    /**
     * Both constructors call setParams after super, so the settings file, serial parameter and
     * host name are set before any operation uses them.
     */
    public PaymentHandler() {
        super();
        setParams();
    }
    
    public PaymentHandler(final FileReplicator fileReplicator, final Security.TrustedHostNames trustedHostNames, final Security.KeyStoreManager keyStoreManager, final EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }

    /**
     * settings and hostName are passed to getReferenceNumber, newBatchId, saveBatch, saveMessage,
     * closeBatch and getArchiveReferences, so they decide which counters and batch records this
     * handler reads and writes.
     */
    private void setParams() {
        settings = "MySingleLinkPaymentHandler.phn";
        serialParam = "HOST_MYSINGLELINK_TID";
        hostName = "mysinglelink";
    }
    
    /**
     * Returns the merchant's current batch id and creates one only when batches has no entry for
     * the merchant number. A new id is saved under this host and recorded in batches, so later
     * captures and closeBatch find it. Calling this again while a batch is open returns the same
     * id. Any failure while creating is logged and rethrown as an IOException. Because the method
     * is synchronized, concurrent openBatch calls on this handler do not both create a batch for
     * the same merchant.
     */
    public synchronized String openBatch(final Signature signature, final Map<String, String> params) throws IOException {
        String mid = params.get("HOST_MYSINGLELINK_MID");
        try {
            // mid is reused: it holds the merchant number going in and the batch id coming out.
            mid = getBatchId(mid);
        } catch(final BatchNotFoundException e) {
            try {
                final String id = newBatchId(settings, mid);
                saveBatch(hostName, id, mid, params);
                batches.put(mid, id);
                mid = id;
            } catch (final Exception e1) {
                Log.e(e1);
                throw new IOException(e1.getMessage());
            }
        }
        return mid;
    }
        
    /**
     * Settles the merchant's open batch. Archived records for the batch are reconciled against
     * archiveReferences, the references the caller reports, and any mismatch comes back as code
     * "1" with the reason. A BatchClose request is then sent. On approval the batch is closed
     * locally and dropped from batches, so later captures for this merchant fail until openBatch
     * runs again. A signature mismatch is the only error rethrown.
     */
    public PaymentCardDataResponse closeBatch(final Signature signature, final Map<String, String> params, final ArrayList<String> archiveReferences) throws PublicKeyMismatchException {

        final PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        String merchantNumber = params.get("HOST_MYSINGLELINK_MID");
        
        try {
            
            validate(signature, params);
            
            final String batch = getBatchId(merchantNumber);

            // Locks on the batch id taken from the same map entry capture uses, so a payment
            // cannot be sent and archived while this batch is being reconciled and closed.
            synchronized(batch) {
                
                if (isClosed(batch)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                final Vector toArchive = new Vector();
                final Vector messages = new Vector();

                // Throws ProtocolException when an archived payment is missing from
                // archiveReferences (unless orphans are ignored) or when a listed reference has no
                // record. References found only in the batch's archive list are collected in
                // toArchive.
                getSettlementRecords(params, batch, merchantNumber, archiveReferences, messages, toArchive);
                
                // The close gets its own sequence number, which is sent as MSL_In_TransactionSeq
                // and returned as refNumber on success.
                final int ref = getReferenceNumber(settings, hostName, batch, merchantNumber, false);
            
                final Message request = new Message(new BatchClose());
                // Because no card data is passed, only the merchant, terminal, login and mode
                // fields are filled; the request carries no card number or amount.
                load(request, params, null);
                request.setString("MSL_In_TransactionSeq", Integer.toString(ref));
                request.setString("MSL_In_BatchNumber", batch);
                request.setString("MSL_In_MerchantAppl", "S");
               
                final Response responseMessage = send(params, request);

                // "1" is the gateway's approval code. Any other code leaves the batch open and the
                // local state untouched, so the close can be retried.
                if (responseMessage.getString("ResponseCode").equals("1")) {
                        
                    String nonCriticalErrorMessage = "";
                    try {
                        // toArchive.isEmpty() tells the local close whether any references were
                        // found only in the batch's archive list. A NonCriticalException here does
                        // not undo the gateway close that already succeeded; its message is
                        // returned alongside a successful result.
                        closeBatch(hostName, batch, merchantNumber, toArchive.isEmpty());
                    } catch(final NonCriticalException e) {
                        nonCriticalErrorMessage = e.getMessage();
                    }

                    // Removing the entry is what makes getBatchId fail and isClosed report true,
                    // so a capture waiting on the batch lock fails its closed check.
                    batches.remove(merchantNumber);
                    
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Transactions settled");
                    response.setRefNumber(Integer.toString(ref));
                    response.setNonCriticalErrorMessage(nonCriticalErrorMessage);
                    
                } else {
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process settlement (" + responseMessage.getString("ResponseMessage") + ")");
                }

            }

            
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (BatchNotFoundException e) {
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchantNumber, archiveReferences) ? "0":"1");
            response.setMessage(e.getMessage());
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + e.getMessage() + ")");
        }
        return response;
    }
    
    /**
     * Sends a card sale (type S, sub-type B) through capture with save set, so an approved sale is
     * archived under its sequence number and counted at settlement. Decryption failures and
     * missing parameters come back as an unprocessed code "1" with the exception message.
     */
    public PaymentCardDataResponse sale(final Signature signature, final Map<String, String> params, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            
            validate(signature, params);
            
            final Message request = new Message(new PostSales());
            load(request, params, paymentCardData);
            request.setString("MSL_In_MerchantAppl", "G");
            request.setString("MSL_In_TransactionType", "S");
            request.setString("MSL_In_TransactionType_Sub", "B");
            response = capture(request, signature, params, paymentCardData, true);
            
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        
        return response;
    }    
        
    /**
     * No separate authorization is sent: an authorize is processed, archived and settled exactly
     * as a sale.
     */
    public PaymentCardDataResponse authorize(final Signature signature, final Map<String, String> params, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return sale(signature, params, paymentCardData);
    }
    
    /**
     * A refund needs the original authorization code, which the terminal sends in the card
     * security code field, encrypted and Base64 encoded like the other card data. If that code is
     * missing or empty, the refund is refused before anything is sent. Otherwise the decrypted
     * code travels as MSL_IN_AuthNumber, and the approved refund is archived as type R, which
     * settlement subtracts from the total.
     */
    public PaymentCardDataResponse refund(final Signature signature, final Map<String, String> params, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
  
            validate(signature, params);
            
            final String authCode = (paymentCardData.getCardSecurityCode() == null) ? null : decryptClientDataToString(Base64.decode(paymentCardData.getCardSecurityCode().getBytes()));
        
            if (authCode == null || authCode.length() == 0) {
                throw new Exception("In order to process a refund you must specify the original authorization code from the receipt in the Security Code field");
            }
            
            final Message request = new Message(new PostRefund());
            load(request, params, paymentCardData);
            request.setString("MSL_IN_AuthNumber", authCode);
            request.setString("MSL_In_MerchantAppl", "G");
            request.setString("MSL_In_TransactionType", "R");
            response = capture(request, signature, params, paymentCardData, true);
            
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        
        return response;
    }    
        
    /**
     * Voids a payment by its reference. The archived request for this merchant, batch and
     * reference is loaded and, unless it is already voided, sent again as the opposite transaction
     * type. When no batch is open, the exception message comes back as code "1".
     */
    public PaymentCardDataResponse cancel(final Signature signature, final Map<String, String> params, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
  
            validate(signature, params);
            
            final String merchantNumber = params.get("HOST_MYSINGLELINK_MID");
            final String batch = getBatchId(merchantNumber);

            final Message request = new Message();
            // The path follows the same pattern that getSettlementRecords lists and parses:
            // prefix, merchant number, batch id, "_req_", reference and ".phn".
            load(request, archive + "mysinglelink_batch_" + merchantNumber + "_" + batch + "_req_" + paymentCardData.getRefNumber() + ".phn", false);

            // A repeated void reports success with the stored response rather than sending a
            // second reversal.
            if (Boolean.parseBoolean((String)request.getValue("Voided"))) {
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Transaction was already voided: " + request.getValue("ResponseMessage"));
                response.setApproval((String)request.getValue("ResponseCode"));
                response.setRefNumber((String)request.getValue("MSL_In_TransactionSeq"));
            } else {
                
                // A void is sent as the opposite transaction type
                final String type = (request.getValue("MSL_In_TransactionType").equals("R") ? "S":"R");
                
                // The MetaData and the type field are changed together so the outgoing request
                // matches the reversal direction; a sale also carries sub-type B, as in sale.
                if ("R".equals(type)) {
                    request.setMetaData(new PostRefund());
                    request.setString("MSL_In_TransactionType", "R");
                } else {
                    request.setMetaData(new PostSales());
                    request.setString("MSL_In_TransactionType", "S");
                    request.setString("MSL_In_TransactionType_Sub", "B");
                }

                // The original sequence number is kept before it is overwritten, because the
                // voided record must be saved back under that reference.
                final long id = Long.parseLong((String)request.getValue("MSL_In_TransactionSeq"));

                request.setString("MSL_In_MerchantAppl", "G");
                request.setString("MSL_In_TransactionSeq", Integer.toString(getReferenceNumber(settings, hostName, batch, merchantNumber)));
                request.setString("MSL_In_BatchNumber", batch);

                // save is false so the void is not archived as a payment of its own. Instead, once
                // the void is approved, the original record is saved again, marked Voided, and
                // settlement then leaves it out of the total.
                response = capture(request, signature, params, paymentCardData, false);
                // capture reports code "0" only on gateway approval. A declined void leaves the
                // original record unchanged, so the payment is still settled.
                if (response.getCode().equals("0")) {
                    request.setString("MSL_In_TransactionSeq", Long.toString(id));
                    request.setString("Voided", "true");
                    // With Voided set to true under the original id, later cancel calls return
                    // early, adjust refuses the record and settlement skips its amount.
                    saveMessage(hostName, batch, merchantNumber, request, id, false);
                }
                
            }
            
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        
        return response;
    }    
    
    
    /**
     * Applies a changed total (sub-total plus tip) to an archived payment by sending only the
     * difference. LastTotal in the record holds the total last charged. An increase is sent as the
     * same transaction type and a decrease as the opposite one. For example, a sale with LastTotal
     * 1000 and a new total of 1250 sends a sale of 250; a new total of 800 sends a refund of 200.
     */
    public PaymentCardDataResponse adjust(final Signature signature, final Map<String, String> params, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
  
            validate(signature, params);
            
            final String merchantNumber = params.get("HOST_MYSINGLELINK_MID");
            final String batch = getBatchId(merchantNumber);

            final Message request = new Message();
            load(request, archive + "mysinglelink_batch_" + merchantNumber + "_" + batch + "_req_" + paymentCardData.getRefNumber() + ".phn", false);

            
            // Voided records cannot be adjusted; the result counts as processed but carries code
            // "1".
            if (Boolean.parseBoolean((String)request.getValue("Voided"))) {
                response.setProcessed(true);
                response.setCode("1");
                response.setMessage("Transaction was voided and cannot be adjusted");
            } else {
                
                final long newTotal = paymentCardData.getSubTotal() + paymentCardData.getTip();
                // These fields are read before the request is changed, so the original type,
                // sequence, amount and authorization can be restored once the adjustment is
                // approved.
                final long lastTotal = Long.parseLong((String)request.getValue("LastTotal"));
                final long ref = Long.parseLong((String)request.getValue("MSL_In_TransactionSeq"));
                final String reqAmount = (String)request.getValue("MSL_In_Amount");
                final String reqAuthNumber = (String)request.getValue("MSL_IN_AuthNumber");
                final String reqType = (String)request.getValue("MSL_In_TransactionType");

                // Equal totals are a successful no-op and nothing is sent.
                if (lastTotal == newTotal) {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Total Amount is the same as before, no adjustment necessary");
                } else {
  
                    // delta is always positive; the direction is carried by the transaction type
                    // chosen below.
                    final long delta = (newTotal > lastTotal) ? newTotal - lastTotal:lastTotal - newTotal;
                
                    if (newTotal > lastTotal) {

                        if (reqType.equals("R")) {
                            request.setMetaData(new PostRefund());
                            request.setString("MSL_In_TransactionType", "R");
                        } else {
                            request.setMetaData(new PostSales());
                            request.setString("MSL_In_TransactionType", "S");
                            request.setString("MSL_In_TransactionType_Sub", "B");
                        }
                    
                    } else {

                        if (reqType.equals("R")) {
                            request.setMetaData(new PostSales());
                            request.setString("MSL_In_TransactionType", "S");
                            request.setString("MSL_In_TransactionType_Sub", "B");
                        } else {
                            request.setMetaData(new PostRefund());
                            request.setString("MSL_In_TransactionType", "R");
                        }
                    
                    }

                    // This is the same formatAmount call load uses for MSL_In_Amount, so the delta
                    // is sent in the same amount format as a full payment.
                    request.setString("MSL_In_Amount", Formatter.formatAmount(delta, false));
                    request.setString("MSL_In_MerchantAppl", "G");
                    request.setString("MSL_In_TransactionSeq", Integer.toString(getReferenceNumber(settings, hostName, batch, merchantNumber)));
                    request.setString("MSL_In_BatchNumber", batch);

                    // With save false, the adjustment is not archived as a payment of its own;
                    // only the original record is rewritten below after approval.
                    response = capture(request, signature, params, paymentCardData, false);
                    if (response.getCode().equals("0")) {
                        // The original record is restored apart from the tracking fields.
                        // MSL_In_Amount returns to the original amount, LastTotal becomes the new
                        // total, and LastIncrement holds the signed change, e.g. 800 - 1000 =
                        // -200.
                        request.setString("MSL_In_TransactionType", reqType);
                        request.setString("MSL_In_TransactionSeq", Long.toString(ref));
                        request.setString("MSL_In_Amount", reqAmount);
                        request.setString("LastTotal", Long.toString(newTotal));
                        request.setString("LastIncrement", Long.toString(newTotal - lastTotal));
                        // After capture, MSL_IN_AuthNumber holds the adjustment's authorization if
                        // the gateway returned one, and otherwise the value loaded from the
                        // record. It is kept as LastAuthNumber before the original code is put
                        // back.
                        if (request.getValue("MSL_IN_AuthNumber") != null) {
                            request.setString("LastAuthNumber", (String)request.getValue("MSL_IN_AuthNumber"));
                        }
                        if (reqAuthNumber != null) {
                            request.setString("MSL_IN_AuthNumber", reqAuthNumber);
                        }
                        // The record is saved under the original reference, so the next adjust for
                        // this reference compares against the new LastTotal.
                        saveMessage(hostName, batch, merchantNumber, request, ref, false);
                    }
                    
                }
                
            }
            
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        
        return response;
    }
    
    /**
     * Builds a request from the given MetaData, card data and parameters with the given merchant
     * application and transaction type, then hands it to the Message overload. The gift operations
     * call it with save false, so gift activity is never archived and never enters settlement
     * reconciliation.
     */
    private PaymentCardDataResponse capture(final MetaData payload, final Signature signature, final Map<String, String> params, final PaymentCardData paymentCardData, final String type, final String merchantAppl, final boolean save) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            
            validate(signature, params);
                        
            final Message request = new Message(payload);
            load(request, params, paymentCardData);
            request.setString("MSL_In_MerchantAppl", merchantAppl);
            request.setString("MSL_In_TransactionType", type);
            response = capture(request, signature, params, paymentCardData, save);
 
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        
        return response;
        
    }

    /**
     * Sends a prepared request inside the merchant's open batch. A fresh sequence number and the
     * batch id are written into the request, then the batch lock is taken. Under that lock the
     * closed check runs again, because closeBatch may have removed the batch after getBatchId
     * returned. On approval the request is stamped with the date, time and gateway response and,
     * when save is set, archived under its sequence number.
     */
    private PaymentCardDataResponse capture(final Message request, final Signature signature, final Map<String, String> params, final PaymentCardData paymentCardData, final boolean save) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
  
            validate(signature, params);
                        
            final String merchantNumber = params.get("HOST_MYSINGLELINK_MID");

            final String batch = getBatchId(merchantNumber);
            final int ref = getReferenceNumber(settings, hostName, batch, merchantNumber);
            request.setString("MSL_In_TransactionSeq", Integer.toString(ref));
            request.setString("MSL_In_BatchNumber", batch);
                
            synchronized(batch) {

                if (isClosed(batch)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                // The time is taken before sending, so the stored date and time (MMddyy, HHmmss)
                // mark when the request went out.
                final Date now = new Date();
                final Response responseMessage = send(params, request);
 
                if (responseMessage.getString("ResponseCode").equals("1")) {
                    SimpleDateFormat dt = new SimpleDateFormat("MMddyy");
                    SimpleDateFormat tm = new SimpleDateFormat("HHmmss");
                    request.setString("TransactionDate", dt.format(now));
                    request.setString("TransactionTime", tm.format(now));
                    request.setString("ResponseCode", responseMessage.getString("ResponseCode"));
                    // A line separator is appended to the stored message only, not to the message
                    // returned to the caller.
                    request.setString("ResponseMessage", responseMessage.getString("ResponseMessage") + System.getProperty("line.separator"));

                    // The gateway's authorization number replaces any number sent in the request,
                    // such as the original code a refund carries.
                    if (responseMessage.getString("MSL_IN_AuthNumber") != null) {
                        request.setString("MSL_IN_AuthNumber", responseMessage.getString("MSL_IN_AuthNumber"));
                    }

                    response.setProcessed(true);
                    response.setCode("0");
                    if (responseMessage.getString("ReceiptMessage") != null) {
                        response.setMessage(responseMessage.getString("ResponseMessage") + System.getProperty("line.separator") + responseMessage.getString("ReceiptMessage"));
                    } else {
                        response.setMessage(responseMessage.getString("ResponseMessage"));
                    }
                    // approval is set to the gateway's response code, which on this path is "1".
                    response.setApproval(responseMessage.getString("ResponseCode"));
                    response.setRefNumber((String)request.getValue("MSL_In_TransactionSeq"));

                    if (save) {
                        saveMessage(hostName, batch, merchantNumber, request, Long.parseLong((String)request.getValue("MSL_In_TransactionSeq")), false);
                    }
                    
                } else {
                    // A decline still counts as processed. The returned code is the gateway's own
                    // ResponseCode, which is not "1" on this path, and no record is saved.
                    response.setProcessed(true);
                    response.setCode("1");
                    response.setMessage(responseMessage.getString("ResponseMessage"));
                    response.setCode(responseMessage.getString("ResponseCode"));
                    response.setRefNumber("0");
                }

            }
             
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        
        return response;
        
    }

    /**
     * Posts the request to HOST_MYSINGLELINK_URL and blocks on the Codename One network queue
     * until it finishes. The timeouts are optional parameters, and -1 marks one as unset, so
     * setTimeout is not called for it. Any failure, including a reply that could not be parsed, is
     * logged and rethrown as "Unable to connect to MYSINGLELINK (...)". A non-numeric timeout
     * throws NumberFormatException before the request is built.
     */
    private Response send(final Map<String, String> params, final Message requestMessage) throws Exception {
        
        int connectTimeout;
        if (params.get("HOST_MYSINGLELINK_CONNECT_TIMEOUT") == null) {
            connectTimeout = -1;
        } else {
            connectTimeout = Integer.parseInt(params.get("HOST_MYSINGLELINK_CONNECT_TIMEOUT"));
        }
        
        int readTimeout;
        if (params.get("HOST_MYSINGLELINK_READ_TIMEOUT") == null) {
            readTimeout = -1;
        } else {
            readTimeout = Integer.parseInt(params.get("HOST_MYSINGLELINK_READ_TIMEOUT"));
        }
        
        final ConnectionRequest request = new ConnectionRequest(params.get("HOST_MYSINGLELINK_URL"), true, requestMessage);

        try {
            if (connectTimeout != -1) {
                request.setTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
                request.setTimeout(readTimeout);
            }
            request.setContentType("application/x-www-form-urlencoded");
            request.setPost(true);
            request.addExceptionListener(e -> {});
            NetworkManager.getInstance().addToQueueAndWait(request);

            // getResponseCode is overridden below to report 200 whenever a Response was parsed and
            // 0 otherwise, so this check fails on unparseable replies rather than on the HTTP
            // status.
            if (request.getResponseCode() != 200) {
                throw new Exception(request.getResponseErrorMessage());
            }

        } catch(final Exception e) {
            Log.e(e);
            throw new Exception("Unable to connect to MYSINGLELINK (" + e.getMessage() + ")");
        }
        
        return request.getResponse();

    }
    
    /**
     * Adds to the base validation the MYSINGLELINK keys that load sends on every request. MODE,
     * the timeouts and the orphan flag are optional. Only the presence of a key is checked, so a
     * key mapped to an empty or null value passes.
     */
    public void validate(final Signature signature, final Map<String, String> params) throws Exception {
        super.validate(signature, params);
        
        if (!params.containsKey("HOST_MYSINGLELINK_MID") || !params.containsKey("HOST_MYSINGLELINK_NAME") || !params.containsKey("HOST_MYSINGLELINK_TID")
                || !params.containsKey("HOST_MYSINGLELINK_LOC")|| !params.containsKey("HOST_MYSINGLELINK_USER")
                || !params.containsKey("HOST_MYSINGLELINK_PWD") || !params.containsKey("HOST_MYSINGLELINK_URL")
                ) {
            throw new Exception("Configuration for MYSINGLELINK missing params, contact support");
        }
    
    }

    /**
     * Reconciles the batch's archived request files with archiveReferences. A file whose reference
     * is listed is consumed from a working copy of the list and, unless voided, added to messages
     * and to the signed total, where refunds count as negative. Unlisted files are orphans: when
     * HOST_MYSINGLELINK_IGNORE_ORPHAN_PAYMENTS is true they are re-saved marked as orphans, and
     * otherwise each unvoided one is named in a ProtocolException. A listed reference with no file
     * must appear in the batch's archive references and is then added to toArchive; otherwise the
     * close fails.
     */
    private long getSettlementRecords(final Map<String, String> params, final String batch, final String merchantNumber, final ArrayList<String> archiveReferences, Vector messages, final Vector toArchive) throws Exception {

        final String match = "mysinglelink_batch_" + merchantNumber + "_" + batch + "_req_";
        
        // A null listing is treated as a batch with no records.
        final String[] files = new File(archive).list(new RequestFilter(match));
        final ArrayList<String> requests = new ArrayList(archiveReferences);
        final StringBuffer payments = new StringBuffer();
        long total = 0;
        
        if (files != null) {

            for (int i = 0; i < files.length; i++) {
                final Message newMessage = new Message();
                // The reference is the text between the prefix and the four-character ".phn"
                // suffix; e.g. "mysinglelink_batch_123_7_req_42.phn" gives "42".
                final String ref = files[i].substring(match.length(), files[i].length() - 4);
                load(newMessage, archive + files[i], false);
                
                final String amount = (String)newMessage.getValue("MSL_In_Amount");
                // The stored amount becomes an integer by dropping the character three places from
                // the end, which assumes two decimal digits: "12.34" becomes 1234 and "0.50"
                // becomes "050", i.e. 50.
                final long am = Long.parseLong(amount.substring(0, amount.length() - 3) + amount.substring(amount.length() - 2));
                // A listed reference is removed once it is matched, so whatever is left in
                // requests afterwards had no file.
                if (requests.contains(ref)) {
                    requests.remove(ref);
                    if (!Boolean.parseBoolean((String)newMessage.getValue("Voided"))) {
                        messages.addElement(newMessage);
                        if (((String)newMessage.getValue("MSL_In_TransactionType")).equals("R")) {
                            total -= am;
                        } else {
                            total += am;
                        }
                    }
                } else {
                    // Each orphan is reloaded into a separate message and saved again in the
                    // current batch. A failure there is only logged, so one bad file does not stop
                    // the close.
                    if (Boolean.parseBoolean(params.get("HOST_MYSINGLELINK_IGNORE_ORPHAN_PAYMENTS"))) {
                        try {
                            final Message orphan = new Message();
                            load(orphan, archive + files[i], false);
                            setOrphan(orphan, true);
                            saveMessage(hostName, getBatchId(merchantNumber), merchantNumber, orphan, Long.parseLong(ref), false);
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    } else if (!Boolean.parseBoolean((String)newMessage.getValue("Voided"))) {
                        // Voided orphans are left out of the error because they add nothing to the
                        // total.
                        if (payments.length() == 0) {
                            payments.append("Following payments were not accounted for: ");
                        }
                        payments.append(Formatter.formatAmount(am) + " (Ref:" + ref + ") ");
                    }
                }
            }   

        }

        // All unlisted payments are collected before throwing, so one message names every
        // unaccounted amount and reference.
        if (payments.length() > 0) {
            final StringBuffer error = payments.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(error.toString());
        }

        if (!requests.isEmpty()) {
            // getArchiveReferences gives the references already recorded for this batch. Each
            // match is removed from that list, so a reference that appears twice in
            // archiveReferences is matched once and the second copy fails.
            final ArrayList<String> inBatch = getArchiveReferences(hostName, batch, merchantNumber);
            for (String request: requests) {
                if (inBatch.contains(request)) {
                    inBatch.remove(request);
                    toArchive.addElement(request);
                    
                } else {
                    throw new ProtocolException("Could not find information for transaction " + request);
                }
            }
        }
        
        return total;

    }

    /**
     * batches maps a merchant number to its open batch id. A missing entry throws
     * BatchNotFoundException, which closeBatch treats as an already settled batch and the other
     * operations report as an error message.
     */
    private String getBatchId(final String merchantNumber) throws BatchNotFoundException {
        if (!batches.containsKey(merchantNumber)) {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return (String) batches.get(merchantNumber);
    }
       
    /**
     * A batch counts as open only while batches.contains finds its id. closeBatch removes the
     * merchant's entry, so a capture that took the id earlier sees the batch as closed when it
     * gets here.
     */
    private boolean isClosed(final String batch) {
        return (batches.contains(batch) ? false:true);
    }

    /**
     * Fills a request with the merchant, terminal and login settings and, when card data is given,
     * with the card and the amount. Card fields arrive Base64 encoded and encrypted and are
     * decrypted here. Track 1 is preferred over track 2, and the keyed card number is used only
     * when neither track has data. The amount is sub-total plus tip, stored formatted in
     * MSL_In_Amount and as the raw sum in LastTotal, e.g. 1000 + 250 gives "1250". Decryption and
     * other failures become IOException, while ProtocolException passes through unchanged.
     */
    private void load(final Message request, final Map<String, String> params, final PaymentCardData paymentCardData) throws IOException, ProtocolException {
        try {
            final String trackData1 = (paymentCardData == null) ? null:paymentCardData.getTrack1();
            final byte[] track1 = (trackData1 == null) ? null:decryptClientDataToBytes(Base64.decode(paymentCardData.getTrack1().getBytes()));
            final byte[] track2 = (paymentCardData == null || paymentCardData.getTrack2() == null) ? null:decryptClientDataToBytes(Base64.decode(paymentCardData.getTrack2().getBytes()));
            final String card = (paymentCardData == null || paymentCardData.getNumber() == null) ? null:decryptClientDataToString(Base64.decode(paymentCardData.getNumber().getBytes()));
            
            request.setString("MSL_In_MerchantNbr", params.get("HOST_MYSINGLELINK_MID"));
            request.setString("MSL_In_MerchantName", params.get("HOST_MYSINGLELINK_NAME"));
            request.setString("MSL_In_TerminalId", params.get("HOST_MYSINGLELINK_TID"));
            request.setString("MSL_In_LocationID", params.get("HOST_MYSINGLELINK_LOC"));
            request.setString("MSL_In_UserId", params.get("HOST_MYSINGLELINK_USER"));
            request.setString("MSL_In_TerminalPassword", params.get("HOST_MYSINGLELINK_PWD"));
            request.setString("MSL_In_TerminalType", "Online");
            request.setString("MSL_In_TerminalVendor", "X");
            if (params.containsKey("HOST_MYSINGLELINK_MODE")) {
                request.setString("MSL_In_TransactionMode", params.get("HOST_MYSINGLELINK_MODE"));
            } else {
                // The transaction mode defaults to "P" when the parameter is absent.
                request.setString("MSL_In_TransactionMode", "P");
            }

            if (paymentCardData != null) {
                
                if (track1 != null && track1.length != 0) {
                    request.setBytes("MSL_In_CardHolder_CardNumber", track1);
                } else if (track2 != null && track2.length != 0) {
                    request.setBytes("MSL_In_CardHolder_CardNumber", track2);
                } else {
                    request.setString("MSL_In_CardHolder_CardNumber", card);
                }
                
                request.setString("MSL_In_Amount", Formatter.formatAmount(paymentCardData.getSubTotal() + paymentCardData.getTip(), false));
                request.setString("LastTotal", Long.toString(paymentCardData.getSubTotal() + paymentCardData.getTip()));
            }

        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Registration is not needed by this gateway, so callers get an unprocessed code "1" response
     * and no request is sent.
     */
    public PaymentCardDataResponse register(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        final PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("MYSINGLELINK does not require register");
        return response;
    }

    /**
     * Activation and adding balance send the same LoadGift request with type "N" and merchant
     * application "G"; the two differ only in the method called.
     */
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(new LoadGift(), signature, params, paymentCardData, "N", "G", false);
    }
    
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(new LoadGift(), signature, params, paymentCardData, "N", "G", false);
    }
    
    /**
     * A balance inquiry uses type "I"; like the other gift calls, it is not archived.
     */
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(new InquireBalance(), signature, params, paymentCardData, "I", "G", false);
    }
    
    /**
     * Balance transfer is not offered; the response is unprocessed with code "1", and nothing is
     * sent.
     */
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> params, PaymentCardData oldPaymentCardData, PaymentCardData newPaymentCardData) throws PublicKeyMismatchException {
        final PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("MYSINGLELINK does not support transfer balance");
        return response;
    }

    /**
     * No connectivity check is made; ping always reports success.
     */
    public boolean ping() {
        return true;
    }

    /**
     * Codename One request that writes the Message as the POST body and parses the reply into a
     * Response. The outer handler's debug flag turns on logging of both the request and the reply.
     */
    class ConnectionRequest extends com.codename1.io.ConnectionRequest {
        protected byte[] responseData = null;
        protected Response response = null;
        protected String errorMsg = null;
        protected Message message;
        
        public ConnectionRequest(final String url, final boolean post, final Message message) {
            super(url, post);
            this.message = message;
        }
        
        /**
         * If the reply fails to parse, response is left null; getResponseCode then reports 0 and
         * send raises an error.
         */
        protected void readResponse(InputStream input) throws IOException {
            response = new Response();
            try {
                this.response.read(input);
                if (PaymentHandler.this.debug) {
                    Log.p("");
                    Log.p("Response:");
                    for (Enumeration e = this.response.getFields(); e.hasMoreElements(); ) {
                        final String name = (String) e.nextElement();
                        Log.p(name + "=" + this.response.getString(name));
                    }
                    Log.p("");
                }
            } catch(final Exception e) {
                response = null;
                new IOException(e);
            }
        }

        public byte[] getResponseData() {
            return responseData;
        }

        public Response getResponse() {
            return response;
        }

        /**
         * Success is judged by parsing, not by the HTTP status line: 200 when a Response was read
         * and 0 otherwise.
         */
        public int getResponseCode() {
            return (response == null) ? 0:200;
        }

        /**
         * With debug on, the message is written twice, first into a buffer for the log and then to
         * the connection. The output stream is flushed and closed after writing, and any error is
         * rethrown as an IOException.
         */
        protected void buildRequestBody(final OutputStream output) throws IOException {
            try {
                if (PaymentHandler.this.debug) {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Log.p("Request:");
                    this.message.write(baos);
                    Log.p(baos.toString());
                    Log.p("");
                }
                this.message.write(output);
                output.flush();
                output.close();
                if (PaymentHandler.this.debug) {
                    Log.p("");
                    Log.p("Message written, waiting for Response");
                }
            } catch(final Exception e) {
                throw new IOException(e);
            }
        }

    }

}
