/*
 * Runs gift-card transactions for one configured host by posting JSON requests over HTTP and
 * keeping per-terminal batches of archived request messages. openBatch registers a batch id for a
 * terminal in the inherited batches map. Each transaction method then validates the configuration,
 * looks up that batch and locks on its id string. It builds a Message shaped by Request, posts it
 * through send, and reads the reply into a Response. Approved replies are merged into the message
 * and saved to the archive under a fresh reference number. closeBatch reconciles the terminal's
 * reference list against the archived request files, then closes the batch and removes it from
 * batches.
 */
package com.selnoto.host.factor4;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.util.Base64;
import com.selnoto.host.GiftHandlerAdapter;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

/**
 * Relies on state inherited from GiftHandlerAdapter (batches, archive, settings, serialParam,
 * hostName) and on its persistence helpers such as saveMessage, getReferenceNumber and closeBatch.
 */
public class PaymentHandler extends GiftHandlerAdapter {
    
    /**
     * Keys into the parameters map for the host's system, client, terminal and location ids and
     * its base URL; validate rejects a configuration lacking any one of these five.
     */
    private final static String HOST_FACTOR4_CID      = "HOST_FACTOR4_CID";
    private final static String HOST_FACTOR4_TID      = "HOST_FACTOR4_TID";
    private final static String HOST_FACTOR4_SID      = "HOST_FACTOR4_SID";
    private final static String HOST_FACTOR4_LID      = "HOST_FACTOR4_LID";
    private final static String HOST_FACTOR4_URL      = "HOST_FACTOR4_URL";
    
    private final static String USD = "USD";
    /**
     * Values for the entryType request field: capture and getBalance send K when the card data has
     * no track 2 and M otherwise.
     */
    private final static String KEYED = "K";
    private final static String MAGNETIC = "M";
    private final static String BARCODE = "B";
    private final static String PROXIMITY = "P";
    
    /**
     * Endpoint names appended to HOST_FACTOR4_URL by send; each is also stored as transactionType
     * in archived messages, and cancel compares against VOID to spot an earlier void.
     */
    private static final String ISSUANCE = "giftissuance";
    private static final String INQUIRY = "inquiry";
    private static final String REDEMPTION = "giftredemption";
    private static final String TIP = "tip";
    private static final String VOID = "voidtransaction";
    
    /**
     * Both constructors end in setParams, so settings, serialParam and hostName are set however
     * the handler is built.
     */
    public PaymentHandler() {
        setParams();
    }

    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * settings names the file passed to newBatchId and getReferenceNumber; hostName is passed to
     * every archive helper and the terminal id serves as serialParam.
     */
    private void setParams() {
        settings = "Factor4PaymentHandler.phn";
        serialParam = HOST_FACTOR4_TID;
        hostName = "factor4";
    }
    
    /**
     * Posts data to the base URL plus path and returns the reply body; any failure inside the try
     * is logged and rethrown as a single "Unable to connect" exception.
     */
    private byte[] send(final Map<String,String> parameters, final String data, final String path) throws Exception {
        // A missing timeout key yields -1, which means the request's default timeout is left
        // alone; these parses happen outside the try, so a non-numeric value propagates unwrapped.
        int cTimeout = parameters.get("HOST_FACTOR4_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(parameters.get("HOST_FACTOR4_CONNECT_TIMEOUT"));
        int rTimeout = parameters.get("HOST_FACTOR4_READ_TIMEOUT") == null ? -1 : Integer.parseInt(parameters.get("HOST_FACTOR4_READ_TIMEOUT"));
        // HTTP Basic credentials: the integration user and password joined by a colon, UTF-8
        // encoded, then Base64.
        String auth = Base64.encode((parameters.get("HOST_FACTOR4_INTEGRATION_AUTH") + ":" + parameters.get("HOST_FACTOR4_INTEGRATION_PASSWORD")).getBytes("UTF-8"));
        try {          
            NetworkManager manager = NetworkManager.getInstance();
            // The second constructor argument marks the request as a POST; the anonymous subclass
            // keeps the reply body and any error text in its own fields.
            ConnectionRequest request = new ConnectionRequest(parameters.get("HOST_FACTOR4_URL") + path, true) {

                byte[] responseData = null;
                String errorMsg = null;

                @Override
                protected void readResponse(InputStream stream) throws IOException {
                    // The whole body is read as UTF-8 text and re-encoded to bytes, which
                    // Response.read later parses.
                    responseData = Util.readToString(stream, "UTF-8").getBytes("UTF-8");
                }

                @Override
                protected void buildRequestBody(OutputStream stream) throws IOException {
                    stream.write(data.getBytes("UTF-8"));
                }

                @Override
                public byte[] getResponseData() {
                    return responseData;
                }

                // Success is judged from the body alone: any non-empty body counts as 200,
                // whatever the real HTTP status was.
                @Override
                public int getResponseCode() {
                    return (responseData != null && responseData.length != 0) ? 200 : 0;
                }

                // Keeps the status and message instead of the default error handling, so
                // addToQueueAndWait returns normally and the check below throws with this text.
                @Override
                protected void handleErrorResponseCode(int code, String message) {
                    errorMsg = "Error: " + code + " " + message;
                }

                @Override
                public String getResponseErrorMessage() {
                    return errorMsg;
                }
            };
            if ( cTimeout != -1 ) {
                request.setTimeout(cTimeout);
            }
            if ( rTimeout != -1 ) {
                request.setTimeout(rTimeout);
            }
            request.addRequestHeader("Authorization", "Basic " + auth);
            request.setContentType("application/json");
            request.setPost(true);
            
            // Blocks the calling thread until the request finishes, which keeps the batch lock
            // held by callers for the whole round trip.
            manager.addToQueueAndWait(request);
            if (request.getResponseCode() == 200) {
                return request.getResponseData();
            }

            // Reached when no body arrived; the message is null unless handleErrorResponseCode
            // ran.
            throw new Exception(request.getResponseErrorMessage());

        } catch (Exception e) {
            Log.e(e);
            // Wraps every failure, including the one thrown just above, so callers see a uniform
            // prefix followed by the cause's message.
            throw new Exception("Unable to connect to FACTOR4 (" + e.getMessage() + ")");
        }
    }

    @Override
    public String openBatch(final Signature signature, final Map<String,String> parameters) throws IOException {
        final String terminalId = parameters.get(HOST_FACTOR4_TID);
        String batchId = terminalId;
        try {
            batchId = getBatchId(terminalId);
        } catch (PaymentHandlerAdapter.BatchNotFoundException bnfe) {
            try {
                batchId = newBatchId(settings, terminalId);
                saveBatch(hostName, batchId, terminalId, parameters);
                batches.put(terminalId, batchId);
            } catch (Exception e) {
                Log.e(e);
                // Creation or save failures are reported as IOException, which is the only checked
                // exception this override declares.
                throw new IOException(e.getMessage());
            }
        }
        return batchId;
    }
    
    /**
     * Batches are keyed by terminal id; an absent key means the batch was closed or never opened,
     * and callers either turn that into an error or, in closeBatch, into a reconciliation check.
     */
    private String getBatchId(String terminalId) throws PaymentHandlerAdapter.BatchNotFoundException {
        if (!batches.containsKey(terminalId)) {
            throw new PaymentHandlerAdapter.BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return (String)batches.get(terminalId);
    }

    /**
     * Checked again after the lock is taken: a batch removed by closeBatch between the lookup and
     * the lock is then refused instead of being written to.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }
    
    /**
     * Loads the archived request files for the batch that match referenceNumbers and returns them.
     * Reference numbers without a file are moved into arcRefNumbers if the archive index holds
     * them, else a ProtocolException is thrown. Files whose reference the caller did not list are
     * orphans.
     */
    private Vector getTransactions(Map<String, String> parameters, String batchUID, String terminalId, ArrayList<String> referenceNumbers, Vector arcRefNumbers) throws Exception {
        String prefix = "factor4_batch_" + terminalId + "_" + batchUID + "_req_";
        String list[] = new File(archive).list(new PaymentHandlerAdapter.RequestFilter(prefix));
        String refNumber;
        Message request;
        // A working copy, so matched references can be removed and the leftovers inspected without
        // touching the caller's list.
        ArrayList<String> drcrSet = new ArrayList<>(referenceNumbers);
        StringBuffer diffTracker = new StringBuffer();
        Vector requests = new Vector();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                request = new Message(new Request());
                // The reference number is the file name minus the prefix and a four-character
                // extension, e.g. prefix "factor4_batch_T1_B7_req_" and file
                // "factor4_batch_T1_B7_req_12.phn" give "12".
                refNumber = list[i].substring(prefix.length(), list[i].length() - 4);
                try {
                    load(request, archive + list[i]);
                } catch (Exception e) {
                    Log.e(e);
                    // A file that fails to load is fatal if its reference is expected or orphans
                    // are not being ignored; otherwise the loop carries on with the empty message.
                    if (drcrSet.contains(refNumber) || !Boolean.parseBoolean(parameters.get("HOST_FACTOR4_IGNORE_ORPHAN_PAYMENTS"))) {
                        throw e;
                    }
                }
                // Each expected reference is consumed at most once, so a duplicate file name for
                // the same reference would be treated as an orphan.
                if (drcrSet.contains(refNumber)) {
                    requests.addElement(request);
                    drcrSet.remove(refNumber);
                } else {
                    // Without the ignore flag, every orphan's difference and reference is
                    // collected so one exception can list them all.
                    if (!Boolean.parseBoolean(parameters.get("HOST_FACTOR4_IGNORE_ORPHAN_PAYMENTS"))) {
                        if (diffTracker.length() == 0) {
                            diffTracker.append("Following payments were not accounted for: ");
                        }
                        diffTracker.append(request.getValue("difference") + " (Ref:" + refNumber + ") ");
                    } else {
                        // With the ignore flag, the orphan is reloaded, marked as orphan and saved
                        // back into the current batch under its own reference number; failures
                        // here are only logged.
                        try {
                            final Message message = new Message();
                            load(message, archive + list[i]);
                            setOrphan(message, true);
                            saveMessage(hostName, getBatchId(terminalId), terminalId, message, Long.parseLong(refNumber), false);

                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }
            // Thrown after the loop so the message names every unaccounted payment, not just the
            // first.
            if (diffTracker.length() > 0) {
                throw new ProtocolException(diffTracker.append("Refresh all terminals and try again. If the problem persists, contact support personnel.").toString());
            }
            // References with no request file must still appear in the archive index; each one
            // found is removed from the index copy, so it cannot satisfy two requested references.
            if (!drcrSet.isEmpty()) {
                ArrayList<String> full = getArchiveReferences(hostName, batchUID, terminalId);
                String ref;
                for (int i = 0 ; i < drcrSet.size() ; i++) {
                    ref = (String)drcrSet.get(i);
                    if (full.contains(ref)) {
                        full.remove(ref);
                        arcRefNumbers.addElement(ref);
                    } else {
                        throw new ProtocolException("Could not find information for transaction " + ref);
                    }
                }
            }
        }
        return requests;
    }
    
    @Override
    public void validate(final Signature signature, final Map<String,String> parameters) throws Exception {

        super.validate(signature, parameters, false);

        if (!parameters.containsKey(HOST_FACTOR4_SID) || !parameters.containsKey(HOST_FACTOR4_CID) || !parameters.containsKey(HOST_FACTOR4_TID) || !parameters.containsKey(HOST_FACTOR4_LID) || !parameters.containsKey(HOST_FACTOR4_URL)) {
            throw new Exception("Configuration for FACTOR4 missing params, contact support");
        }
    }

    @Override
    public PaymentCardDataResponse sale(final Signature signature, final Map<String,String> parameters, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(signature, parameters, paymentCardData, REDEMPTION);
    }

    @Override
    public PaymentCardDataResponse authorize(final Signature signature, final Map<String,String> parameters, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(signature, parameters, paymentCardData, ISSUANCE);
    }

    @Override
    public PaymentCardDataResponse adjust(final Signature signature, final Map<String,String> parameters, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PaymentCardDataResponse refund(final Signature signature, final Map<String,String> parameters, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(signature, parameters, paymentCardData, ISSUANCE);
    }

    @Override
    public PaymentCardDataResponse cancel(final Signature signature, final Map<String,String> parameters, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {

        final PaymentCardDataResponse response = new PaymentCardDataResponse();
        final String terminalId;
        final String batchId;
        try {
            
            validate(signature, parameters);
            terminalId = parameters.get(HOST_FACTOR4_TID);
            batchId    = getBatchId(terminalId);
            
            // Locks on the batch id string held in batches, serialising transactions of the same
            // terminal and excluding a concurrent closeBatch.
            synchronized (batchId) {

                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                // With an empty reference number nothing is sent and the newly built response is
                // returned with its default values.
                if (!paymentCardData.getRefNumber().isEmpty()) {
                    
                    // A non-numeric reference throws NumberFormatException, which lands in the
                    // generic catch as "Unable to process void".
                    final int referenceNumber = Integer.parseInt(paymentCardData.getRefNumber());
                    Message source = new Message(new Request());
                    Message target = new Message(new Request());
                    // The archive file for a request is named from the terminal id, batch id and
                    // reference number, the same layout getTransactions lists.
                    load(source, archive + "factor4_batch_" + terminalId + "_" + batchId + "_req_" + referenceNumber + ".phn");
                    // The archived transactionType tells whether a void was already approved, so
                    // repeating cancel does not send a second void.
                    if (source.getValue("transactionType") != null && source.getValue("transactionType").equals(VOID)) {
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Transaction was previously voided.");
                        response.setRefNumber(Integer.toString(referenceNumber));                                
                    } else {
                        target.setString("systemId",       parameters.get(HOST_FACTOR4_SID));
                        target.setString("clientId",       parameters.get(HOST_FACTOR4_CID));
                        target.setString("locationId",     parameters.get(HOST_FACTOR4_LID));
                        target.setString("terminalId",     parameters.get(HOST_FACTOR4_TID));
                        // The void targets the host's own transaction id, taken from the approved
                        // reply stored when the original was captured.
                        target.setString("transactionId",  source.getValue("transactionId").toString());

                        final Response hostResponse = new Response();
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        target.write(baos);

                        final byte bytes[] = send(parameters, baos.toString(), VOID);

                        hostResponse.read(new ByteArrayInputStream(bytes));

                        response.setProcessed(true);
                        // Only status A is an approval; the void reply's fields overwrite the
                        // request fields and the result is saved under the original reference
                        // number.
                        if (hostResponse.getString("status").equals("A")) {

                            target.setString("status", hostResponse.getString("status"));
                            target.setString("transactionId", hostResponse.getString("transactionId"));
                            target.setString("approvalCode", hostResponse.getString("approvalCode"));
                            target.setString("valueCode", hostResponse.getString("valueCode"));
                            target.setString("amount", hostResponse.getString("amount"));
                            target.setString("difference", hostResponse.getString("difference"));
                            target.setString("transactionType", VOID);
                            saveMessage(hostName, batchId, terminalId, target, referenceNumber, false);

                            response.setCode("0");
                            response.setMessage(hostResponse.getString("hostMessage"));
                            response.setRefNumber(Integer.toString(referenceNumber));
                            response.setApproval(hostResponse.getString("approvalCode"));
                            // difference is reported as the approved amount and amount as the
                            // remaining balance, both parsed from the host's text form.
                            response.setApprovedAmount(Formatter.parseAmount(hostResponse.getString("difference")));
                            response.setBalance(Formatter.parseAmount(hostResponse.getString("amount")));                            
                            response.setCardConf(hostResponse.getString("transactionId"));

                        } else {
                            response.setCode("1");
                            response.setRefNumber(Integer.toString(referenceNumber));
                            // The error text prefers inDepthMessage, then briefMessage, then
                            // errorMessage; throwing turns the decline into an unprocessed
                            // response with the prefix added.
                            if (hostResponse.getString("inDepthMessage").equals("")){
                                if(hostResponse.getString("briefMessage").equals("")){
                                    response.setMessage(hostResponse.getString("errorMessage"));
                                } else {
                                    response.setMessage(hostResponse.getString("briefMessage"));
                                }
                            } else {
                                response.setMessage(hostResponse.getString("inDepthMessage"));
                            }
                            throw new Exception(response.getMessage());
                        }                        
                    }
                }
            }            
        } catch (PublicKeyMismatchException pkme) {
            // A key mismatch is the one failure passed to the caller instead of being folded into
            // the response.
            Log.e(pkme);
            throw pkme;
        } catch (Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + ex.getMessage() + ")");
            response.setRefNumber("0");
        }
        return response;
    }

    /**
     * Loads the named archive file into message, passing false as the third argument of the
     * inherited load.
     */
    protected void load(final Message message, final String name) throws Exception {
        load(message, name, false);
    }

    @Override
    public PaymentCardDataResponse closeBatch(final Signature signature, final Map<String,String> parameters, final ArrayList<String> referenceNumbers) throws PublicKeyMismatchException {

        final PaymentCardDataResponse response = new PaymentCardDataResponse();
        final String terminalId = parameters.get(HOST_FACTOR4_TID);
        final String batchId;
        try {

            validate(signature, parameters);
            
            batchId = getBatchId(terminalId);
            synchronized (batchId) {

                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }        
                
                Vector vector = new Vector();
                // Throws on any mismatch, which leaves the batch open; vector receives the
                // references found only in the archive index.
                getTransactions(parameters, batchId, terminalId, referenceNumbers, vector);
                // Fetched before closing so the response can report the batch's reference number.
                final int batchRefNumber = getReferenceNumber(settings, hostName, batchId, terminalId, false);

                String warning = "";
                try {
                    // The last argument is true when every reference had its own request file. A
                    // NonCriticalException still lets the close finish and is only reported as a
                    // warning.
                    closeBatch(hostName, batchId, terminalId, vector.isEmpty());
                } catch (NonCriticalException nce) {
                    warning = nce.getMessage();
                }
                // After removal every transaction for this terminal fails with
                // BatchNotFoundException until openBatch creates a new batch.
                batches.remove(terminalId);
                
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Batch will auto settle");
                response.setRefNumber(Integer.toString(batchRefNumber));                
                response.setNonCriticalErrorMessage(warning);
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (PaymentHandlerAdapter.BatchNotFoundException bnfe) {
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, terminalId, referenceNumbers) ? "0" : "1");
            response.setMessage(bnfe.getMessage());
        } catch (Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + ex.getMessage() + ")");
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse register(final Signature signature, final Map<String,String> parameters, final PaymentCardData paymentCardData) throws IOException, PublicKeyMismatchException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PaymentCardDataResponse activate(final Signature signature, final Map<String,String> parameters, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(signature, parameters, paymentCardData, ISSUANCE);
    }
    
    /**
     * @param signature The signature to validate
     * @param parameters Host configuration parameters
     * @param paymentCardData Request data
     * @param path Integration api path
     * @return The response object
     */
    public PaymentCardDataResponse capture(final Signature signature, final Map<String, String> parameters, final PaymentCardData paymentCardData, final String path) throws PublicKeyMismatchException {
        final PaymentCardDataResponse response = new PaymentCardDataResponse();
        final String terminalId;
        final String batchId;
        try {

            validate(signature, parameters);

            terminalId = parameters.get(HOST_FACTOR4_TID);
            batchId    = getBatchId(terminalId);

            synchronized (batchId) {

                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                final String number;
                // A missing card number is sent as a null accountId; a present one arrives
                // Base64-encoded and encrypted and is decrypted here.
                if (paymentCardData.getNumber() == null) {
                    number = null;
                } else {
                    number = decryptClientDataToString(Base64.decode(paymentCardData.getNumber().getBytes()));
                }
                // The reference number is allocated before the host call, so a declined or
                // duplicate reply still reports it.
                final int referenceNumber = getReferenceNumber(settings, hostName, batchId, terminalId);

                // The host receives subtotal plus tip, e.g. a subtotal of 1000 and a tip of 150
                // give 1150, formatted by Formatter.formatAmount with false as its second
                // argument.
                final long authorizeAmount = paymentCardData.getSubTotal() + paymentCardData.getTip();

                final Message message = new Message(new Request());
                message.setString("systemId",       parameters.get(HOST_FACTOR4_SID));
                message.setString("clientId",       parameters.get(HOST_FACTOR4_CID));
                message.setString("locationId",     parameters.get(HOST_FACTOR4_LID));
                message.setString("terminalId",     parameters.get(HOST_FACTOR4_TID));
                message.setString("entryType",      paymentCardData.getTrack2() == null ? KEYED : MAGNETIC);
                message.setString("valueCode",		USD);
                message.setString("accountId",      number);
                message.setString("enteredAmount",  Formatter.formatAmount(authorizeAmount, false));
                // Every path except redemption sends activating=Y, so issuance, refund, activate
                // and addBalance can load a card that is not yet active.
                if (!path.equals(REDEMPTION)) {
                    message.setString("activating", "Y");
                }

                final Response hostResponse = new Response();            
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                message.write(baos);

                final byte bytes[] = send(parameters, baos.toString(), path);
                hostResponse.read(new ByteArrayInputStream(bytes));

                response.setProcessed(true);
                if (hostResponse.getString("status").equals("A")) {

                    message.setString("status", hostResponse.getString("status"));
                    message.setString("transactionId", hostResponse.getString("transactionId"));
                    message.setString("approvalCode", hostResponse.getString("approvalCode"));
                    message.setString("valueCode", hostResponse.getString("valueCode"));
                    message.setString("amount", hostResponse.getString("amount"));
                    message.setString("difference", hostResponse.getString("difference"));
                    message.setString("transactionType", path);
                    // Only approved transactions are archived, and they are the only ones
                    // getTransactions can later find at settlement.
                    saveMessage(hostName, batchId, terminalId, message, referenceNumber, false);

                    response.setCode("0");
                    // An absent or empty host message is replaced by a fixed success text; an
                    // absent or empty difference or amount becomes 0.
                    response.setMessage(hostResponse.getString("hostMessage") != null && !hostResponse.getString("hostMessage").isEmpty() ? hostResponse.getString("hostMessage") : "SUCCESSED");
                    response.setRefNumber(Integer.toString(referenceNumber));
                    response.setApproval(hostResponse.getString("approvalCode"));
                    response.setApprovedAmount(hostResponse.getString("difference") != null && !hostResponse.getString("difference").isEmpty() ? Formatter.parseAmount(hostResponse.getString("difference")) : 0L);
                    response.setBalance(hostResponse.getString("amount") != null && !hostResponse.getString("amount").isEmpty() ? Formatter.parseAmount(hostResponse.getString("amount")) : 0L);                  
                    response.setCardConf(hostResponse.getString("transactionId"));

                } else {
                    // A D status answers with code 1 but does not throw, so the response stays
                    // marked processed.
                    if(hostResponse.getString("status").equals("D")) {
                        response.setCode("1");
                        response.setMessage("Duplicated transaction");
                        response.setRefNumber(Integer.toString(referenceNumber));                        
                    } else {
                        response.setCode("1");
                        response.setRefNumber(Integer.toString(referenceNumber));
                        if (hostResponse.getString("inDepthMessage").equals("")){
                            if(hostResponse.getString("briefMessage").equals("")){
                                response.setMessage(hostResponse.getString("errorMessage"));
                            } else {
                                response.setMessage(hostResponse.getString("briefMessage"));
                            }
                        } else {
                            response.setMessage(hostResponse.getString("inDepthMessage"));
                        }
                        // Other declines throw, so the catch below marks the response unprocessed
                        // and keeps only the chosen message.
                        throw new Exception(response.getMessage());
                    }
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage(ex.getMessage() + "");
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse addBalance(final Signature signature, final Map<String,String> parameters, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        return capture(signature, parameters, paymentCardData, ISSUANCE);
    }

    @Override
    public PaymentCardDataResponse getBalance(final Signature signature, final Map<String,String> parameters, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        final PaymentCardDataResponse response = new PaymentCardDataResponse();
        final String terminalId;
        final String batchId;
        try {

            validate(signature, parameters);
            terminalId = parameters.get(HOST_FACTOR4_TID);
            batchId    = getBatchId(terminalId);
            synchronized (batchId) {

                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                final String number;
                if (paymentCardData.getNumber() == null) {
                    number = null;
                } else {
                    number = decryptClientDataToString(Base64.decode(paymentCardData.getNumber().getBytes()));
                }

                final int referenceNumber = getReferenceNumber(settings, hostName, batchId, terminalId);

                final Message message = new Message(new Request());
                message.setString("systemId",       parameters.get(HOST_FACTOR4_SID));
                message.setString("clientId",       parameters.get(HOST_FACTOR4_CID));
                message.setString("locationId",     parameters.get(HOST_FACTOR4_LID));
                message.setString("terminalId",     parameters.get(HOST_FACTOR4_TID));
                message.setString("entryType",      paymentCardData.getTrack2() == null ? KEYED : MAGNETIC);
                message.setString("accountId",      number);

                final Response hostResponse = new Response();            
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                message.write(baos);

                final byte bytes[] = send(parameters, baos.toString(), INQUIRY);
                hostResponse.read(new ByteArrayInputStream(bytes));

                response.setProcessed(true);
                if (hostResponse.getString("status").equals("A")) {

                    message.setString("status", hostResponse.getString("status"));
                    message.setString("transactionId", hostResponse.getString("transactionId"));
                    message.setString("approvalCode", hostResponse.getString("approvalCode"));
                    message.setString("valueCode", hostResponse.getString("valueCode"));
                    message.setString("difference", hostResponse.getString("difference"));
                    message.setString("amount", hostResponse.getString("amount"));
                    message.setString("transactionType", INQUIRY);
                    saveMessage(hostName, batchId, terminalId, message, referenceNumber, false);

                    response.setCode("0");
                    // Without a host message, the message is the localised BALANCE label followed
                    // by the formatted amount.
                    response.setMessage(hostResponse.getString("hostMessage") != null && !hostResponse.getString("hostMessage").isEmpty() ? hostResponse.getString("hostMessage") : Selnoto.getResourceBundle().getString("BALANCE") + ": " + Formatter.formatAmount(Formatter.parseAmount(hostResponse.getString("amount"))));
                    response.setRefNumber(Integer.toString(referenceNumber));
                    response.setApproval(hostResponse.getString("approvalCode"));
                    response.setBalance(Formatter.parseAmount(hostResponse.getString("amount")));                  

                } else {
                    if(hostResponse.getString("status").equals("D")) {
                        response.setCode("1");
                        response.setMessage("Duplicated transaction");
                        response.setRefNumber(Integer.toString(referenceNumber));                        
                    } else {
                        response.setCode("1");
                        response.setRefNumber(Integer.toString(referenceNumber));
                        if (hostResponse.getString("inDepthMessage").equals("")){
                            if(hostResponse.getString("briefMessage").equals("")){
                                response.setMessage(hostResponse.getString("errorMessage"));
                            } else {
                                response.setMessage(hostResponse.getString("briefMessage"));
                            }
                        } else {
                            response.setMessage(hostResponse.getString("inDepthMessage"));
                        }
                    }
                    // Unlike capture, every non-approved status, D included, is thrown, so a
                    // duplicate also comes back as unprocessed.
                    throw new Exception(response.getMessage());
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage(ex.getMessage() + "");
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse transferBalance(final Signature signature, final Map<String,String> parameters, final PaymentCardData sourceCardData, final PaymentCardData targetCardData) throws PublicKeyMismatchException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
