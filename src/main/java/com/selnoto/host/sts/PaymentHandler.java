/*
 * Runs card and gift transactions against the STS host and keeps a per-batch archive of the
 * approved requests. Every transaction needs an open batch for the merchant ID: openBatch
 * registers a batch id in the inherited batches map, the other calls look it up and lock on it,
 * and closeBatch removes it. A new transaction builds a Request XML element (capture, load), and
 * process sends it through send and turns the reply into a PaymentCardDataResponse. Only approved
 * requests are written by save, and cancel, adjust and the batch-close check read those files back
 * later. The archive files must exist before cancel, adjust or closeBatch can use them.
 */
package com.selnoto.host.sts;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.Base64;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.host.GiftHandlerAdapter;
import com.selnoto.host.NonCriticalException;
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
import com.selnoto.util.StringUtils;
import com.selnoto.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The batches map, archive directory, replicator and debug flag come from the parent class and are
 * shared by every call on this handler.
 */
public class PaymentHandler extends GiftHandlerAdapter {

    /**
     * Builds a handler without collaborators; only setParams runs, so replicator and the key and
     * email managers are left to the parent's defaults.
     */
    public PaymentHandler(){
        setParams();
    }
    
    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }

    /**
     * settings names the file that newBatchId and getReferenceNumber are given, and hostName
     * starts each archive file name written by save. cancel, adjust and getTransactions spell the
     * prefix "sts_batch_" out in full, so it matches save only while hostName stays "sts".
     */
    private void setParams(){
        this.settings = "STSPaymentHandler.phn";
        this.serialParam = "HOST_STS_TID"; 
        this.hostName = "sts"; 
    }
    
    /**
     * synchronized so that two callers opening the same merchant at once cannot both create a
     * batch; an existing batch id for the MID is returned unchanged.
     */
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> params) throws IOException {
        String id = params.get("HOST_STS_MID");
        try {
            id = getBatchId(id);
        } catch (PaymentHandlerAdapter.BatchNotFoundException ex) {
            // No batch is registered for the MID, so a new id is made, saved and put into batches;
            // after this, getBatchId finds it and isClosed is false.
            try {
                id = newBatchId(settings, id);
                saveBatch(hostName, id, params.get("HOST_STS_MID"), params);
                batches.put(params.get("HOST_STS_MID"), id);
            } catch (Exception e) {
                Log.e(e);
                // Any failure while creating the batch reaches the caller as an IOException
                // carrying only the message.
                throw new IOException(e.getMessage());
            }
        }
        return id;
    }
    
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> params, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String mid = params.get("HOST_STS_MID");
        try {
            validate(signature, params);
            String id = getBatchId(mid);
            // Every caller gets the same String instance for a batch from batches, so locking on
            // it serializes all transactions and the close for one batch.
            synchronized (id) {
                // Rechecked under the lock because another thread may have closed the batch
                // between getBatchId and acquiring the lock.
                if(isClosed(id)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                String noncritical = "";
                Vector vector = new Vector();
                
                // The returned list is not kept. The call is made for its checks, which throw
                // ProtocolException on unmatched payments, and for the references it adds to
                // vector.
                getTransactions(params, id, mid, references, vector);

                int refnumber = getReferenceNumber(settings, hostName, id, mid, false);
                try {
                    // The last argument is true when no reference had to be found through
                    // getArchiveReferences. A NonCriticalException still counts as a successful
                    // close, and its message is passed back separately.
                    closeBatch(hostName, id, mid, vector.isEmpty());
                } catch (NonCriticalException ex){
                    noncritical = ex.getMessage();
                }
                // Removing the MID is what makes getBatchId throw BatchNotFoundException for this
                // merchant from now on.
                batches.remove(mid);
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Batch will auto settle at 4:00 am EST");//hardcoded this response for POS to display...
                response.setRefNumber(Integer.toString(refnumber));
                response.setNonCriticalErrorMessage(noncritical);
            }
        } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch (PaymentHandlerAdapter.BatchNotFoundException ex) {
            // The batch is already gone. The response is still marked processed, with code "0"
            // only when equalsArchiveReferences accepts the references passed in, and "1"
            // otherwise.
            boolean isUpgrading = equalsArchiveReferences(hostName, mid, references);
            response.setProcessed(true);
            response.setCode(isUpgrading ? "0" : "1");
            response.setMessage(ex.getMessage());
        } catch (Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + ex.getMessage() + ")");
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException {
        // Sale and authorize send the same action code "01", so both archive a request that adjust
        // will later accept.
        return capture("01", signature, params, data);
    }

    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException {
        return capture("01", signature, params, data);
    }
    
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException {
        return capture("08", signature, params, data);
    }
    
    
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, params);
            String mid = params.get("HOST_STS_MID");
            String id = getBatchId(mid);
            synchronized (id) {
                if(isClosed(id)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                FileSystemStorage fs = FileSystemStorage.getInstance();
                // A reference that is not a number throws NumberFormatException here, which ends
                // in code "1" with the void message.
                int refnumber = Integer.parseInt(data.getRefNumber());
                // This must match the file name save builds from hostName, mid, batch id and
                // reference; a missing file fails the void.
                String name = archive+  "sts_batch_" + mid + "_" + id + "_req_" + refnumber + ".phn";
                XMLParser xmlParser = new XMLParser();
                // Tag lookups below compare names exactly, so case sensitivity must match how save
                // wrote them.
                xmlParser.setCaseSensitive(true);
                Element oldelement;
                try (InputStream jis = fs.openInputStream(getFullPath(name))) {
                    oldelement = xmlParser.parse(read(jis));
                }
                // A record without D2A_Voided parses as false, so it is voidable; a second void of
                // the same record stops here.
                boolean cancelled = Boolean.parseBoolean(XmlUtils.getValue(oldelement, "D2A_Voided"));
                if(cancelled){
                    throw new Exception("Transaction already voided");
                }
                // The stored reply fields are dropped so they are not sent back to the host, and
                // so that process can append the fresh Response_Text.
                XmlUtils.removeChild(oldelement, "Action_Code");
                XmlUtils.removeChild(oldelement, "Response_Text");
                XmlUtils.removeChild(oldelement, "Amount_Balance");
                XmlUtils.removeChild(oldelement, "Misc_Message");
                Element eAction_Code = new Element("Action_Code");
                eAction_Code.addChild(new Element("11", true));
                oldelement.addChild(eAction_Code);
                // The void relies on the Auth_Reference stored from the original approval; without
                // it nothing is sent.
                if ( oldelement.getFirstChildByTagName("Auth_Reference") == null ) {
                    throw new Exception("Unable to Void transaction, original auth reference missing");
                }

                response = process(id, refnumber, params, oldelement);
                // On a decline the record is not rewritten, so the transaction stays unvoided and
                // can be tried again.
                if(!response.getCode().equals("0")){
                    throw new Exception(response.getMessage());
                }
                Element eD2A_Voided = new Element("D2A_Voided");
                eD2A_Voided.addChild(new Element("true", true));
                oldelement.addChild(eD2A_Voided);
                save(hostName, id, mid, refnumber, oldelement);
            }
        } catch(PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch(Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + ex.getMessage() + ")");
        }
        return response;    
    
    }

    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, params);
            String mid = params.get("HOST_STS_MID");
            String id = getBatchId(mid);
            synchronized (id) {
                if(isClosed(id)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                FileSystemStorage fs = FileSystemStorage.getInstance();
                int refnumber = Integer.parseInt(data.getRefNumber());
                String name = archive +  "sts_batch_" + mid + "_" + id + "_req_" + refnumber + ".phn";
                XMLParser xmlParser = new XMLParser();
                xmlParser.setCaseSensitive(true);
                Element oldelement;
                try (InputStream jis = fs.openInputStream(getFullPath(name))) {
                    oldelement = xmlParser.parse(read(jis));
                }
                boolean cancelled = Boolean.parseBoolean(XmlUtils.getValue(oldelement, "D2A_Voided"));
                if(cancelled){
                    throw new Exception("Transaction already voided");
                }
                // Compared as integers, so the stored "01" of a sale and "10" of an adjustment
                // both pass. A refund ("08") or a voided record ("11") is refused.
                int action_code = Integer.parseInt(XmlUtils.getValue(oldelement, "Action_Code"));
                if(action_code != 1 && action_code != 10){
                    throw new Exception("Transaction is not adjustable");
                }        
                
                long subtotalLong = data.getSubTotal(); 
                long tipLong = data.getTip(); 
                // getLongString drops the decimal point, for example "12.50" becomes "1250", so
                // the stored total can be compared with the long subtotal and tip.
                String oldTotalLong = getLongString(XmlUtils.getValue(oldelement, "Transaction_Amount"));  //may have decimal points, try and remove
                long newTotalLong = subtotalLong + tipLong;
                
                // Example: stored "12.50" gives 1250; subtotal 1000 plus tip 500 gives 1500, which
                // is allowed, while tip 200 gives 1200 and is refused.
                if(newTotalLong < Long.parseLong(oldTotalLong)){ 
                    throw new Exception("Total amount cannot be decremented, void and re-enter");
                }

                XmlUtils.removeChild(oldelement, "Action_Code");
                // Transaction_Amount is removed and not added back before sending, so process sets
                // no approved amount for an adjustment.
                XmlUtils.removeChild(oldelement, "Transaction_Amount");
                XmlUtils.removeChild(oldelement, "Tip_Amount");
                XmlUtils.removeChild(oldelement, "Response_Text");
                XmlUtils.removeChild(oldelement, "Amount_Balance");
                XmlUtils.removeChild(oldelement, "Misc_Message");
                Element eAction_Code = new Element("Action_Code");
                eAction_Code.addChild(new Element("10", true));
                oldelement.addChild(eAction_Code);
                Element eTip_Amount2 = new Element("Tip_Amount");
                // The sent tip is the difference only; with the example numbers, 1500 - 1250 = 250
                // is formatted by Formatter.formatAmount.
                String formatedTip = Formatter.formatAmount(newTotalLong - Long.parseLong(oldTotalLong), false);
                eTip_Amount2.addChild(new Element(formatedTip, true));
                oldelement.addChild(eTip_Amount2);
                response = process(id, refnumber, params, oldelement);
                if(!response.getCode().equals("0")){
                    String msg = response.getMessage();

                    throw new Exception(msg);
                }
                // After approval the increment is replaced by the full tip (500 in the example)
                // and Transaction_Amount by the new total (1500), so a later adjust compares
                // against the new total.
                XmlUtils.removeChild(oldelement, "Tip_Amount");
                Element eTip_Amount3 = new Element("Tip_Amount");
                String formatedTip2 = Formatter.formatAmount(tipLong, false);
                eTip_Amount3.addChild(new Element(formatedTip2, true));
                oldelement.addChild(eTip_Amount3);
                Element eTransaction_Amount = new Element("Transaction_Amount");
                String formatedTransaction = Formatter.formatAmount(newTotalLong, false);
                eTransaction_Amount.addChild(new Element(formatedTransaction, true));
                oldelement.addChild(eTransaction_Amount);
                
                save(hostName, id, mid, refnumber, oldelement);
            }
        } catch(PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch(Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + ex.getMessage());
        }
        return response;
    }

    /**
     * Shared path for every new transaction that has a single card. A fresh reference number
     * becomes the Ticket and the suffix of the archive file, and the record is saved only when the
     * host approves.
     */
    private PaymentCardDataResponse capture(String code, Signature signature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, params);
            String mid = params.get("HOST_STS_MID");
            
            String id = getBatchId(mid);
            synchronized (id) {
                if(isClosed(id)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                // Allocated under the batch lock, so two transactions in the same batch cannot get
                // the same reference.
                int refnumber = getReferenceNumber(settings, hostName, id, mid);
                Element element = new Element("Request");        
                Element eTicket = new Element("Ticket");
                eTicket.addChild(new Element(Integer.toString(refnumber),true));
                element.addChild(eTicket);
                Element eAction_Code = new Element("Action_Code");
                eAction_Code.addChild(new Element(code,true));
                element.addChild(eAction_Code);
                // Action_Code must already be on the element, because load reads it to decide
                // whether the tip is added into Transaction_Amount.
                load(element, params, data);
                
                response = process(id, refnumber, params, element);
                // A decline is turned into an exception, so the caller sees code "1" with the
                // "Declined: ..." message rather than the host's own code.
                if(!response.getCode().equals("0")){
                    throw new Exception(response.getMessage());
                }
                save(hostName, id, mid, refnumber, element);
            }
        } catch(PublicKeyMismatchException ex) {
            Log.e(ex);
           throw ex;
        } catch(Exception ex) {
            Log.e(ex);
            
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + ex.getMessage());
        }
        return response;
    }
    
    /**
     * Sends the request and turns the reply into a response. Response_Text, Misc_Message and
     * Amount_Balance are joined with ", " into the message, and on code "00" the Auth_Reference
     * and Response_Text are appended to element so that save archives them.
     */
    private PaymentCardDataResponse process(String id, int refnumber, Map<String, String> params, Element element) throws Exception {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        Element replyxml = send(params, element);
        String code = XmlUtils.getValue(replyxml, "Response_Code");
        
        /* collect response values into the message */
        Vector ret =  XmlUtils.getChildElements(replyxml, "Response_Text");
        Vector bal =  XmlUtils.getChildElements(replyxml, "Amount_Balance");
        Vector msg =  XmlUtils.getChildElements(replyxml, "Misc_Message");
        StringBuffer m = new StringBuffer();
        if ( ret != null && ! ret.isEmpty() ) {
            m.append(XmlUtils.getValue(replyxml, "Response_Text"));
        }
        if ( msg != null && ! msg.isEmpty() ) {
            if ( m.length() > 0 ) {
                m.append(", ");
            }
            m.append("Misc: " + XmlUtils.getValue(replyxml, "Misc_Message"));
        }
        String rawAmountBalance = null; 
        if ( bal != null && ! bal.isEmpty() ) {
            if ( m.length() > 0 ) {
                m.append(", ");
            }
            rawAmountBalance = XmlUtils.getValue(replyxml, "Amount_Balance");
            // A balance without a point is a whole number and is formatted for display. With a
            // point it is shown as sent and the point removed for the long value, so "25.00" shows
            // "Balance: 25.00" and sets 2500.
            if ( rawAmountBalance.indexOf(".") == -1 ){ 
                m.append("Balance: " + Formatter.formatAmount(Long.parseLong(rawAmountBalance), false));
            } else {
                m.append("Balance: " + rawAmountBalance);
                rawAmountBalance = StringUtils.replace(rawAmountBalance, ".", "");
            }
        }
                
        // Only "00" is an approval and is mapped to "0". Any other host code is returned unchanged
        // with processed true, and the callers treat anything but "0" as a failure.
        if (code.equals("00")) {
            Element approval = replyxml.getFirstChildByTagName("Auth_Reference");
            Element eAuth_Reference = new Element("Auth_Reference");
            eAuth_Reference.addChild(new Element(XmlUtils.getValue(replyxml, "Auth_Reference"), true));
            element.addChild(eAuth_Reference);
            Element eResponse_Text = new Element("Response_Text");
            eResponse_Text.addChild(new Element(XmlUtils.getValue(replyxml, "Response_Text"), true));
            element.addChild(eResponse_Text);

            response.setProcessed(true);
            response.setCode("0");
            // With no reply text at all the message defaults to "Approved".
            response.setMessage(m.length() == 0 ? "Approved":m.toString());
            response.setApproval(XmlUtils.getValue(replyxml, "Auth_Reference"));
            response.setRefNumber(Integer.toString(refnumber));
            // Approved amount and balance are set only when the request carries
            // Transaction_Amount, which the adjust request does not.
            if ( XmlUtils.getValue(element, "Transaction_Amount") !=null ) {
                long approvedAmount = Long.parseLong(getLongString(XmlUtils.getValue(element, "Transaction_Amount")));
                response.setApprovedAmount(approvedAmount);
                if ( rawAmountBalance != null ) {
                    response.setBalance(Long.parseLong(rawAmountBalance));
                }
            }            

        } else {
            response.setProcessed(true);
            response.setCode(code);
            response.setMessage("Declined: " + m.toString());
            response.setRefNumber(Integer.toString(refnumber));
        }
        return response;
    }

    /**
     * Posts the request to HOST_STS_URL and returns the reply parsed as XML. Every failure,
     * including a bad reply, is rethrown with the message "Unable to connect to STS (...)".
     */
    private Element send(final Map<String, String> params, final Element element) throws Exception{
        // A missing timeout parameter gives -1, which leaves the request's own default in place.
        int ctimeout = params.get("HOST_STS_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(params.get("HOST_STS_CONNECT_TIMEOUT"));
        int rtimeout = params.get("HOST_STS_READ_TIMEOUT") == null ? -1 : Integer.parseInt(params.get("HOST_STS_READ_TIMEOUT"));
        try {
            ConnectionRequest request = new ConnectionRequest(params.get("HOST_STS_URL"), true) {
                byte[] responsedata = null;
                String errMsg = null;
                
                // The response payload is framed by STX (2) and ETX (3); anything before STX is an error text
                protected void readResponse(InputStream input) throws IOException {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ByteArrayOutputStream errBos = new ByteArrayOutputStream();
                    boolean isResp = false;
                    int val = 0;
                    while((val = input.read())!= -1 ){
                        if ( val == 2 ){
                            isResp =true;
                            continue;
                        }
                        if ( val == 3 ){
                            break;
                        }
                        if ( isResp ) { 
                            bos.write(val);
                        } else {
                            errBos.write(val);
                        }
                    }
                    if ( errBos.size() > 0 ) {
                        errMsg = new String(errBos.toByteArray());
                        Log.p(errMsg);
                    }
                    String str = bos.toString();
                    // An empty reply ends in an IOException here, so send's caller gets the
                    // connect error rather than an empty parse.
                    if(str == null || str.length() == 0){
                        throw new IOException("No response data received");
                    }
                    if ( PaymentHandler.this.debug ){
                        Log.p("Response:" + str);
                        Log.p("");
                    }
                    // A reply that is not a Response element is wrapped as a Response with code
                    // "01" and the raw text as Response_Text, so process reports it as a decline
                    // with that text.
                    if(str != null && !str.startsWith("<Response>")){
                        str = "<Response><Response_Code>01</Response_Code><Response_Text>" + str + "</Response_Text></Response>";
                    } 
                    responsedata = str.getBytes();
                }

                @Override
                public byte[] getResponseData() {
                    return responsedata;
                }
                
                // The status is taken from the framed data, not from HTTP: 200 when a reply was
                // captured, 0 otherwise, and send tests exactly this value.
                public int getResponseCode() {
                    return responsedata == null || responsedata.length == 0 ? 0 : 200;
                }
                
                @Override
                public String getResponseErrorMessage() {
                    return errMsg;
                }
    
                // Sends the flattened request XML framed by STX (2) and ETX (3)
                @Override
                protected void buildRequestBody(OutputStream os) throws IOException {
                    XMLWriter xml = new XMLWriter(false);
                    String data= xml.toXML(element);
                    String flat = "";
                    // Each line of the writer's output is trimmed and the lines are joined,
                    // removing indentation; a line "  <Ticket>5</Ticket>" becomes
                    // "<Ticket>5</Ticket>".
                    java.util.StringTokenizer st = new java.util.StringTokenizer(data, "\n");
                    while(st.hasMoreTokens()){
                        flat += st.nextToken().trim();
                    }
                    
                    if ( PaymentHandler.this.debug ){
                        Log.p("Request:");
                        Log.p(flat);
                        Log.p("");
                        Log.p("");
                    }
                    // The body is the field name Auth_Request= followed by the XML between STX (2)
                    // and ETX (3), the same framing readResponse expects back.
                    os.write("Auth_Request=".getBytes());
                    os.write(2);                    
                    os.write(flat.getBytes());
                    os.write(3);
                    os.flush();
                    os.close();
                }
            };
            
            if (ctimeout!= -1) {
                request.setTimeout(ctimeout);
            }
            if (rtimeout!= -1) {
                request.setTimeout(rtimeout);
            }
            request.setContentType("application/x-www-form-urlencoded");
            request.setPost(true);
            // Failures are reported through the response code below
            request.addExceptionListener((event) -> {
            });
            // Blocks until the request finishes, so the response fields read next are final.
            NetworkManager.getInstance().addToQueueAndWait(request);
            if(request.getResponseCode() != 200){
                // The exception carries the text the host sent before STX, which may be null.
                throw new Exception(request.getResponseErrorMessage());
            }
            byte[] ret = (byte[]) request.getResponseData();
            XMLParser xmlParser = new XMLParser();
            xmlParser.setCaseSensitive(true);
            return xmlParser.parse(new StringReader(new String(ret)));
        } catch(Exception ex) {
            Log.e(ex);
            throw new Exception("Unable to connect to STS (" + ex.getMessage() + ")");
        }
    }

    @Override
    public void validate(Signature signature, Map<String, String> params) throws Exception {
        super.validate(signature, params);
        if(!params.containsKey("HOST_STS_MID") || !params.containsKey("HOST_STS_TID") || !params.containsKey("HOST_STS_URL") || !params.containsKey("HOST_STS_TYPE")){
            throw new Exception("Configuration for STS missing params, contact support");
        }
    }
    
    /**
     * The record is written to the archive as hostname_batch_mid_id_req_ref.phn, replacing any
     * earlier record for that reference. The record holds the card data, so it is encrypted with
     * the store's key except on Android and iOS. The replicator is notified only after the file is
     * closed.
     */
    protected void save(String hostname, String id, String mid, long refnumber, Element element) throws Exception{
        FileSystemStorage fs = FileSystemStorage.getInstance();
        String path = hostname+ "_batch_" + mid + "_" + id + "_req_" + refnumber + ".phn";
        try (OutputStream os = fs.openOutputStream(getFullPath(archive+ path))) {
            XMLWriter xmlWriter = new XMLWriter(false);
            String xml = xmlWriter.toXML(element);
            os.write((useEncryption() ? encryptData(xml) : xml).getBytes());
            os.flush();
        }
        if (replicator != null) replicator.fireEvent(archive+ path);
    }    

    /**
     * Reads a record written by save. An encrypted record is Base64 text, which never starts with
     * "<", so records written as plain XML are still read as they are.
     */
    private StringReader read(InputStream jis) throws Exception {
        String xml = new String(Util.readInputStream(jis));
        return new StringReader(xml.startsWith("<") ? xml : decryptDataToString(xml));
    }

    /**
     * Archived records are encrypted except on Android and iOS.
     */
    private boolean useEncryption() {
        return !Configuration.isAndroid() && !Configuration.isIOS();
    }
    
    /**
     * Matches the batch's archived request files against the references the terminal reports.
     * Matched records are returned, unmatched payments stop the close, and references with no file
     * are checked against getArchiveReferences and added to foundInArchive.
     */
    private Vector getTransactions(Map<String, String> params, String id, String mid, ArrayList<String> references, Vector foundInArchive ) throws Exception {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        String prefix = "sts_batch_" + mid + "_" + id + "_req_";
        String[] files = new File(archive).list(new PaymentHandlerAdapter.RequestFilter(prefix));
        ArrayList<String> found = new ArrayList<String>(references);
        Element element;
        StringBuffer invalidPayments = new StringBuffer();
        Vector transactions = new Vector();
        if (files != null){
            XMLParser xmlParser = new XMLParser();
            xmlParser.setCaseSensitive(true);
            for (int i = 0; i < files.length;i++){
                // The reference is the file name between the prefix and the 4-character ".phn";
                // "sts_batch_M1_7_req_12.phn" with prefix "sts_batch_M1_7_req_" gives "12".
                String ref = files[i].substring(prefix.length(), files[i].length()-4);
                element = null;
                try (InputStream jis = fs.openInputStream(getFullPath(archive+ files[i]))) {
                    element = xmlParser.parse(read(jis));
                } catch (Exception ex) {
                    Log.e(ex);
                    // An unreadable file is fatal when the terminal expects it or when orphans are
                    // not ignored; otherwise it is only logged.
                    if(found.contains(ref) || !Boolean.parseBoolean(params.get("HOST_STS_IGNORE_ORPHAN_PAYMENTS"))){
                        throw ex;
                    }
                }
                
                String code = XmlUtils.getValue(element, "Action_Code");
                if (found.contains(ref)){
                    transactions.addElement(element);
                    found.remove(ref);
                } else if(!Boolean.parseBoolean(params.get("HOST_STS_IGNORE_ORPHAN_PAYMENTS"))){
                    // Only action codes 01, 08 and 10 count as unaccounted payments, so an orphan
                    // that was voided (code 11) or a balance query (05) does not block the close.
                    if(code.equals("01") || code.equals("08") || code.equals("10")){
                        String amount = XmlUtils.getValue(element, "Transaction_Amount");
                        if(invalidPayments.length() == 0){
                            invalidPayments.append("Following payments were not accounted for: ");
                        }
                        invalidPayments.append(amount + " (Ref:"+ ref + ") ");
                    }
                } else {
                    // Mark ignored orphan payments so they can be recognized later
                    try (InputStream jis = fs.openInputStream(getFullPath(archive+ files[i]))) {
                        Element response = xmlParser.parse(read(jis));
                        if(response.getFirstChildByTagName("ORPHAN") == null){
                            Element eOrphan = new Element("ORPHAN");
                            eOrphan.addChild(new Element("true", true));
                            response.addChild(eOrphan);
                            save(hostName, getBatchId(mid), mid, Long.parseLong(ref), response);
                        }
                    } catch(Exception e){
                        Log.e(e);
                    }
                }
            }
        }
        // All unaccounted payments are listed in one ProtocolException, which closeBatch reports
        // as code "1".
        if(invalidPayments.length() > 0){
            throw new ProtocolException(invalidPayments.append("Refresh all terminals and try again. If the problem persists, contact support personnel.").toString());
        }
        // A reported reference with no request file must be among the batch's archive references.
        // Each one is removed from the list after matching, so the same reference reported twice
        // fails the second time.
        if(!found.isEmpty() ){
            ArrayList<String> allEntries = getArchiveReferences(hostName, id, mid);
            Iterator<String> it = found.iterator();
            while(it.hasNext()) {
                String ref = it.next();
                if (!allEntries.contains(ref)) {
                    throw new ProtocolException("Could not find information for transaction " + ref);
                }
                allEntries.remove(ref);
                foundInArchive.addElement(ref);
            } 
        }
        return transactions;
    }    
    
    private boolean isClosed(String id) {
        // Uses contains on batches, so a batch counts as closed as soon as its id is no longer
        // found there.
        return !batches.contains(id);
    }    
    
    /**
     * Callers use the BatchNotFoundException differently: openBatch creates a batch, closeBatch
     * builds its own response, and the rest report code "1".
     */
    private String getBatchId(String mid) throws PaymentHandlerAdapter.BatchNotFoundException {
        if (!batches.containsKey(mid)) {
            throw new PaymentHandlerAdapter.BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }    
        return (String) batches.get(mid);
    }

    /**
     * Adds merchant, terminal and business type, the card data and the amounts to a request
     * element. Every failure, including an expired card, is rethrown as an IOException with the
     * same message.
     */
    private void load(Element element, Map<String, String> params, PaymentCardData data) throws Exception {
        try {
            // Card fields arrive Base64-encoded and encrypted by the client; each is decoded and
            // decrypted only when present.
            byte[] track1 = (data.getTrack1() == null) ? null : decryptClientDataToBytes(Base64.decode(data.getTrack1().getBytes()));
            byte[] track2 = (data.getTrack2() == null) ? null : decryptClientDataToBytes(Base64.decode(data.getTrack2().getBytes()));
            String number = (data.getNumber() == null) ? null :decryptClientDataToString(Base64.decode(data.getNumber().getBytes()));
            String exp_date = (data.getExpDate() == null) ? null : decryptClientDataToString(Base64.decode(data.getExpDate().getBytes())); 
            String action_code = XmlUtils.getValue(element, "Action_Code");
            
            
            Element eMerchant_Number = new Element("Merchant_Number");
            eMerchant_Number.addChild(new Element(params.get("HOST_STS_MID"), true));
            element.addChild(eMerchant_Number);
            Element eTerminal_ID = new Element("Terminal_ID");
            eTerminal_ID.addChild(new Element(params.get("HOST_STS_TID"), true));
            element.addChild(eTerminal_ID);

            Element eBusiness_Type = new Element("Business_Type");
            eBusiness_Type.addChild(new Element(params.get("HOST_STS_TYPE"), true));
            element.addChild(eBusiness_Type);
            
            // Track 1 is preferred, then track 2, both sent with entry mode "S". A manually
            // entered number is used only when neither track has data, and with none of the three
            // no card data is added.
            if ( track1 != null && track1.length != 0 ) {
                    Element ePOS_Entry_Mode = new Element("POS_Entry_Mode");
                    ePOS_Entry_Mode.addChild(new Element("S", true));
                    element.addChild(ePOS_Entry_Mode);
                    Element eTrack_Data1 = new Element("Track_Data1");
                    eTrack_Data1.addChild(new Element(new String(track1), true));
                    element.addChild(eTrack_Data1);
            } else if(track2 != null && track2.length != 0) {
                Element ePOS_Entry_Mode = new Element("POS_Entry_Mode");
                ePOS_Entry_Mode.addChild(new Element("S", true));
                element.addChild(ePOS_Entry_Mode);
                Element eTrack_Data2 = new Element("Track_Data2");
                eTrack_Data2.addChild(new Element(new String(track2), true));
                element.addChild(eTrack_Data2);
            } else if (number != null && number.toString().length() > 0){
                if (exp_date != null && exp_date.length() > 0) {
                    // The card is valid through the end of its MMyy month. The limit is the first
                    // day of the next month, and the card is refused once the current time reaches
                    // it.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMyy");
                    Date d = sdf.parse(exp_date);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    cal.add(Calendar.MONTH, 1);
                    cal.set(Calendar.DATE, 1);
                    Date now = Calendar.getInstance().getTime();
                    if(now.getTime() >= cal.getTime().getTime()){
                        throw new ProtocolException("Expired card");
                    }
                    Element eExpiration_Date = new Element("Expiration_Date");
                    // The expiry is sent reformatted from the parsed date, always in MMyy.
                    eExpiration_Date.addChild(new Element(sdf.format(d), true));
                    element.addChild(eExpiration_Date);
                }

                Element ePOS_Entry_Mode = new Element("POS_Entry_Mode");
                ePOS_Entry_Mode.addChild(new Element("M", true));
                element.addChild(ePOS_Entry_Mode);
                Element eCard_Number = new Element("Card_Number");
                eCard_Number.addChild(new Element(number, true));
                element.addChild(eCard_Number);
            } 
            long subtotalLong = data.getSubTotal(); 
            long tipLong = data.getTip(); 

            if (tipLong > 0) {
                Element eTip_Amount = new Element("Tip_Amount");
                eTip_Amount.addChild(new Element(Formatter.formatAmount(data.getTip(), false), true));
                element.addChild(eTip_Amount);
                // For any action code other than "10" the tip is included in Transaction_Amount,
                // so subtotal 1000 with tip 200 sends a Tip_Amount of 200 and a Transaction_Amount
                // of 1200.
                if (! action_code.equals("10") ) {
                    subtotalLong = subtotalLong + tipLong;
                }
            }    
            Element eTransaction_Amount = new Element("Transaction_Amount");
            eTransaction_Amount.addChild(new Element(Formatter.formatAmount(subtotalLong, false), true));
            element.addChild(eTransaction_Amount);

        } catch(Exception ex) {
            Log.e(ex);
            throw new IOException(ex.getMessage());
        }
  
    
    }
    
    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> params, PaymentCardData data) throws IOException, PublicKeyMismatchException {
        // Always throws; this host has no register operation.
        throw new IOException("STS does not support register");
    }
    
    /**
     * Removes the last decimal point: "12.50" gives "1250", ".5" gives "5", "." gives "" and "12."
     * gives "12". A string without a point, or null, gives null.
     */
    private String getLongString(String raw){
        if ( raw != null ) { 
                int i = raw.lastIndexOf('.');
                if ( i == 0 ){
                    if ( raw.length() > 1 ){
                        return raw.substring(1);
                    } else {
                        return "";
                    }           
                } else if ( i > 0 ){
                    return raw.substring(0, i) + (i != raw.length() -1 ? raw.substring(i+1): "");
                }
        }
        return null;
    }
    
    /**
     * Returns the text of the first child tagged tag when its first node is text, and null when
     * the tag is missing, empty or holds an element.
     */
    private String getText(Element p, String tag){
            String s = null;
            Vector v = p.getChildrenByTagName(tag);
            if ( v != null && ! v.isEmpty() ) {
                Element ch; 
                ch = (Element)v.elementAt(0);
                if ( ! ch.isEmpty() ) {
                    ch = ch.getChildAt(0);
                    if ( ch.isTextElement() ){
                        s = ch.getText();
                    }
                }
            }
            return s;
    }  
    
    @Override
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException {
        // Activation sends "06", or "07" when getAvsData is exactly "R".
        String action_code = "06";
        if(data.getAvsData() != null && data.getAvsData().equals("R"))
        {
            action_code = "07";
        }
        return capture(action_code, signature, params, data);
    }
    
    @Override
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException {
        return capture("02", signature, params, data);
    }
    
    @Override
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException {
        return capture("05", signature, params, data);
    }
    
    @Override
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> params, PaymentCardData newCard, PaymentCardData oldCard) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, params);
            String mid = params.get("HOST_STS_MID");
            String id = getBatchId(mid);
            synchronized (id) {
                if(isClosed(id)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                int refnumber = getReferenceNumber(settings, hostName, id, mid);
                String oldnumber = (oldCard.getNumber() == null) ? null :decryptClientDataToString(Base64.decode(oldCard.getNumber().getBytes()));
                Element element = new Element("Request");        
                Element eTicket = new Element("Ticket");
                eTicket.addChild(new Element(Integer.toString(refnumber),true));
                element.addChild(eTicket);
                Element eAction_Code = new Element("Action_Code");
                eAction_Code.addChild(new Element("09", true));
                element.addChild(eAction_Code);
                
                Element eOld_Card_Number = new Element("Old_Card_Number");
                // Added before load, so the old card number appears in the request ahead of the
                // new card's fields.
                eOld_Card_Number.addChild(new Element(oldnumber, true));
                element.addChild(eOld_Card_Number);
                load(element, params, newCard);
                response = process(id, refnumber, params, element);
                if(!response.getCode().equals("0")){
                    throw new Exception(response.getMessage());
                }
                save(hostName, id, mid, refnumber, element);                
            }
        } catch(PublicKeyMismatchException ex) {
            Log.e(ex);
            throw ex;
        } catch(Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + ex.getMessage());
        }
        return response;
    }


    @Override
    public boolean ping() {
        return true;
    }

}
