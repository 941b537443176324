/*
 * Connects payment requests to an AGORA host: sale posts a charge to a folio, cancel posts the
 * same charge as a void, and folioInfo lists the folios found for a decrypted number. Those paths
 * validate the signature and HOST_AGORA_URL, decrypt the client-supplied number, call a send
 * overload, and turn the HTTP status and JSON body into a PaymentCardDataResponse with code 0 when
 * processed and 1 otherwise. Refund, authorize and adjust are refused locally, and closeBatch only
 * validates. The debug flag read in init decides whether request and response text is logged.
 */
package com.selnoto.host.agora;

import com.codename1.io.Log;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {

    private static String BATCH_PREFIX = "agora_batch_";
    
    /**
     * Renders transactionDateTime as local time to the second, with no milliseconds or zone.
     */
    protected SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public PaymentHandler() {
    }

    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
    }

    /**
     * Sets the inherited settings file name and host name for this adapter.
     */
    public void setParams() {
        settings = "AgoraPaymentHandler.phn";
        hostName = "agora";
    }

    @Override
    public void init(Map settings) {
        super.init(settings);
        // parseBoolean yields false for a missing key or for any text other than true in any
        // letter case, so logging stays off unless it is enabled.
        debug = Boolean.parseBoolean((String)settings.get("debug"));
    }

    @Override
    public synchronized String openBatch(Signature requestDigitalSignature, Map<String, String> params) throws IOException {
        // No batch is opened on the host; an empty string is returned and no request is made.
        return "";
    }    
    
    @Override
    public PaymentCardDataResponse closeBatch(Signature requestDigitalSignature, Map<String, String> params, ArrayList<String> terminals) throws PublicKeyMismatchException  {
        PaymentCardDataResponse r = new PaymentCardDataResponse();
        if(debug){
            Log.p("Closing AGORA batch");
        }
        // Nothing is sent to the host, so success only means that the signature and settings
        // passed validation.
        try {
            validate(requestDigitalSignature, params);
            r.setProcessed(true);
            r.setCode("0");
            r.setMessage("Batch will auto settle on AGORA");
        } catch (PublicKeyMismatchException ex){
            Log.e(ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            r.setProcessed(false);
            r.setCode("1");
            r.setMessage("Unable to close batch (" + ex.getMessage() + ")");
        }
        return r;
    }

    @Override
    public PaymentCardDataResponse refund(Signature requestDigitalSignature, Map<String, String> params, PaymentCardData data) {
        PaymentCardDataResponse r = new PaymentCardDataResponse();
        // Refused without validation or any request.
        r.setProcessed(false);
        r.setCode("1");
        r.setMessage("Transaction is not supported, request refund at front desk");
        return r;
    }

    @Override
    public PaymentCardDataResponse cancel(Signature requestDigitalSignature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException  {
        try {
            // The card number is replaced with PAYMENT_NAME, encrypted with the instance public
            // key and Base64-encoded, which is the form sale decodes into the room number. If this
            // step fails, the error is logged and the original number is kept.
            data.setNumber(Base64.encode(Security.encrypt(Security.getInstance().getPublicKey(), params.get("PAYMENT_NAME").getBytes())));
        } catch (Exception ex){
            Log.e(ex);
        }
        // The void follows the same posting path as a sale, with posVoid set.
        return sale(requestDigitalSignature, params, data, true);
    }

    @Override
    public PaymentCardDataResponse sale(Signature requestDigitalSignature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException  {
        return sale(requestDigitalSignature, params, data, false);
    }
    
    /**
     * Builds one FolioPosting with a single tender for subtotal plus tip, posts it, and maps the
     * reply. HTTP 200 with a non-error Status is approved, with the Status timestamp in
     * milliseconds as the approval. Anything else is code 1 with the best message available.
     */
    public PaymentCardDataResponse sale(Signature requestDigitalSignature, Map<String, String> params, PaymentCardData data, boolean posVoid) throws PublicKeyMismatchException {
        PaymentCardDataResponse r = new PaymentCardDataResponse();
        try {
            validate(requestDigitalSignature, params);
            String roomNumber = data.getNumber() != null ? decryptClientDataToString(Base64.decode(data.getNumber().getBytes())) : null;
            String refNumber = data.getRefNumber();
            // The reference number is split at its first hyphen. For F1-12 the posting folio
            // number is F1 and the tender folio id is 12; with no hyphen, as in F1, both are F1.
            // This matches the key shape folioInfo returns. A null reference number throws and
            // ends in the generic catch.
            String folioId = refNumber.substring(0, (refNumber.indexOf("-") == -1 ? refNumber.length() : refNumber.indexOf("-")));
            String folioNumber = refNumber.indexOf("-") == -1 ? refNumber : refNumber.substring(folioId.length() + 1);
            List<Tender> tenders = new ArrayList<>();
            Tender tender = new Tender();
            FolioPosting folioPosting = new FolioPosting();
            folioPosting.setPropertyId(params.get("HOST_AGORA_PROPERTY_ID"));
            folioPosting.setRoomNumber(roomNumber);
            folioPosting.setFolioNumber(folioId);
            // One PAYMENT_REMOTE_ID serves as both the posting id and the transaction id.
            folioPosting.setPostingId(params.get("PAYMENT_REMOTE_ID"));
            folioPosting.setTransactionId(params.get("PAYMENT_REMOTE_ID"));
            // TERMINAL_ID must parse as a long; otherwise the NumberFormatException reaches the
            // generic catch as code 1.
            folioPosting.setVenueId(Manager.getStore().getName() + " - " + Manager.getStore().getTerminal(Long.parseLong(params.get("TERMINAL_ID"))));
            folioPosting.setTransactionDateTime(dateFormatter.format(new Date()));
            // The posting total and the tender amount are formatted from the same subtotal plus
            // tip, so the single tender matches the total.
            folioPosting.setTotalPostingAmount(Formatter.formatAmount(data.getSubTotal() + data.getTip(), false));
            folioPosting.setTenders(tenders);
            // Only a void sets the flag; for a sale posVoid stays null.
            if(posVoid){
                folioPosting.setPosVoid(posVoid);
            }
            tender.setFolioId(folioNumber);
            tender.setCurrencyCode(Manager.getStore().getCurrencyCode());
            tender.setAmount(Formatter.formatAmount(data.getSubTotal() + data.getTip(), false));
            tender.setRevenueCategoryCode(params.get("HOST_AGORA_REVENUE_CAT_CODE"));
            tender.setAccountType(params.get("HOST_AGORA_ACCOUNT_TYPE"));
            // With no hyphen the account id is the room number; otherwise it is the whole
            // reference number, such as F1-12.
            tender.setAccountId(refNumber.indexOf("-") == -1 ? roomNumber : refNumber);
            // The list was attached to the posting before this add. The posting holds that same
            // list object, so the tender is still serialized.
            tenders.add(tender);
            FetchResult result = send(params, folioPosting);
            // Only an HTTP 200 reply is read as a Status. A 200 with no body is refused, and the
            // fallback below supplies its message.
            if(result.getResponse() != null && result.getResponse().getResponseCode() == 200){
                if(result.getResponseData() != null){
                    Status status = new Status();
                    status.read(result.getResponseData());
                    
                    if(status.isErrorThrown()){
                        r.setProcessed(false);
                        r.setCode("1");
                        r.setMessage("Unable to process payment (" + status.getMessage() + ")");
                    }else{
                        r.setProcessed(true);
                        r.setCode("0");
                        // An empty or missing host message is reported as Approved.
                        r.setMessage(status.getMessage() != null && status.getMessage().length() > 0 ? status.getMessage() : "Approved");
                        r.setApproval(Long.toString(status.getTimestamp().getTime()));
                        r.setRefNumber(refNumber);
                    }
                }else{
                    r.setProcessed(false);
                    r.setCode("1");
                }
            }else{
                // For any other status, or no response at all, the body is parsed only for a
                // top-level message field.
                r.setProcessed(false);
                r.setCode("1");
                if(result.getResponseData() != null){
                    Map jsonData = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object text = jsonData.get("message");

                    if(text != null){
                        r.setMessage("Unable to process payment (" + text + ")");
                    }
                }
            }
            // Any refusal left without text gets the generic message here, whichever branch
            // produced it.
            if(r.isProcessed() == false && (r.getMessage() == null || r.getMessage().isEmpty())){
                r.setMessage("Unable to process payment.");
            }
        } catch (PublicKeyMismatchException ex){
            Log.e(ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            r.setProcessed(false);
            r.setCode("1");
            r.setMessage("" + ex.getMessage());
        }
        return r;
    }    

    @Override
    public PaymentCardDataResponse authorize(Signature requestDigitalSignature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException  {
        PaymentCardDataResponse r = new PaymentCardDataResponse();
        r.setProcessed(false);
        r.setCode("1");
        r.setMessage("Transaction is not allowed.");
        return r;
    }

    @Override
    public PaymentCardDataResponse adjust(Signature requestDigitalSignature, Map<String, String> params, PaymentCardData data) {
        PaymentCardDataResponse r = new PaymentCardDataResponse();
        r.setProcessed(false);
        r.setCode("1");
        r.setMessage("Transaction is not adjustable, void and reenter");
        return r;
    }

    /**
     * Looks up the folios for the decrypted number and returns them in the response result as a
     * Hashtable that maps reference keys to display labels. A reply counts as found only when it
     * has HTTP 200, a body, a non-error Status and at least one folio.
     */
    @Override
    public PaymentCardDataResponse folioInfo(Signature requestDigitalSignature, Map<String, String> params, PaymentCardData data) throws PublicKeyMismatchException  {
        PaymentCardDataResponse r = new PaymentCardDataResponse();
        try {
            validate(requestDigitalSignature, params);
            String param = data.getNumber() != null ? decryptClientDataToString(Base64.decode(data.getNumber().getBytes())) : null;
            // The decrypted number becomes the last path segment of the folioLookup request.
            FetchResult result = send(params, param);
            if(result.getResponse() != null && result.getResponse().getResponseCode() == 200){
                Hashtable folios = new Hashtable();
                if(result.getResponseData() != null){
                    Response response = new Response();
                    response.read(result.getResponseData());
                    if(response.getStatus() != null){
                        if(response.getStatus().isErrorThrown()){
                            r.setProcessed(false);
                            r.setCode("1");
                            r.setMessage("Unable to process payment (" + response.getStatus().getMessage() + ")");
                        }else{
                            if(response.getFolioList() != null && !response.getFolioList().isEmpty()){
                                for(Folio folio : response.getFolioList()){
                                    // A folio number equal to the text null is treated as absent.
                                    // For example, folio number F1, folio id 12, room 101 and
                                    // guest G give the key F1-12 and the label 101: G(Folio: 12).
                                    // Without a folio number the key is just 12. Entries with the
                                    // same key overwrite each other.
                                    if(response.getFolioNumber() != null && !response.getFolioNumber().equals("null")){
                                    
                                        folios.put(response.getFolioNumber() + "-" + folio.getFolioId(), response.getRoomNumber() + ": " + response.getGuestName() + "(Folio: " + folio.getFolioId() + ")");
                                    
                                    }else{                                  
                                        folios.put(folio.getFolioId(), response.getRoomNumber() + ": " + response.getGuestName() + "(Folio: " + folio.getFolioId() + ")");
                                    }
                                }
                                r.setProcessed(true);
                                r.setCode("0");
                                r.setMessage(response.getStatus().getMessage() != null && response.getStatus().getMessage().length() > 0 ? response.getStatus().getMessage() : "Found");
                                r.setResult(folios);
                            }else{
                                // A successful status with an empty folio list is reported as not
                                // found, with code 1.
                                r.setProcessed(false);
                                r.setCode("1");
                            }
                        }
                    }else{
                        r.setProcessed(false);
                        r.setCode("1");
                    }
                }else{
                    r.setProcessed(false);
                    r.setCode("1");
                }
            }else{
                r.setProcessed(false);
                r.setCode("1");
                if(result.getResponseData() != null){
                    Map jsonData = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object text = jsonData.get("message");

                    if(text != null){
                        r.setMessage("Unable to process payment (" + text + ")");
                    }
                }
            }
            if(r.isProcessed() == false && (r.getMessage() == null || r.getMessage().isEmpty())){
                r.setMessage("Unable to process payment.");
            }
        } catch (PublicKeyMismatchException ex){
            Log.e(ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(ex);
            r.setProcessed(false);
            r.setCode("1");
            r.setMessage("" + ex.getMessage());
        }
        return r;
    }    
    
    @Override
    public void validate(Signature requestDigitalSignature, Map<String, String> params) throws Exception {
        // The base check runs first, so a signature problem is raised before any settings check.
        // Only HOST_AGORA_URL is required here; other missing HOST_AGORA keys are not caught at
        // this point.
        super.validate(requestDigitalSignature, params);
        if(params.get("HOST_AGORA_URL") == null){
            throw new Exception("Configuration for AGORA missing params, contact support");
        }
    }
    
    /**
     * POSTs the posting's JSON to HOST_AGORA_URL/propertyId/billToFolio/roomNumber with the
     * subscription key header and returns the fetched result with its body as a string. A null
     * room number appears in the path as the text null.
     */
    public FetchResult send(Map<String, String> params, FolioPosting folio) throws Exception {
        
        // Timeout settings must be whole-number text, or NumberFormatException propagates to the
        // caller. They are parsed here for fetchAsString and again below for the builder.
        Integer connectTimeoutMS = params.get("HOST_AGORA_CONNECT_TIMEOUT") == null ? null : Integer.parseInt(params.get("HOST_AGORA_CONNECT_TIMEOUT"));
        Integer readTimeoutMS = params.get("HOST_AGORA_READ_TIMEOUT") == null ? null : Integer.parseInt(params.get("HOST_AGORA_READ_TIMEOUT"));
        
        RequestBuilder builder = Rest.post(params.get("HOST_AGORA_URL") + "/" + 
                                           params.get("HOST_AGORA_PROPERTY_ID") + "/" + "billToFolio" + "/" + folio.getRoomNumber());
        builder.header("Ocp-Apim-Subscription-Key", params.get("HOST_AGORA_API_KEY")).jsonContent();
        builder.body(folio.json());        
        
        if(params.get("HOST_AGORA_CONNECT_TIMEOUT") != null){
            builder.timeout(Integer.parseInt(params.get("HOST_AGORA_CONNECT_TIMEOUT")));
        }
        
        if(params.get("HOST_AGORA_READ_TIMEOUT") != null){
            builder.readTimeout(Integer.parseInt(params.get("HOST_AGORA_READ_TIMEOUT")));
        }
        
        if(debug){
            Log.p("********** START AGORA REQUEST **********");
            Log.p(folio.json());
            Log.p("********** END AGORA REQUEST **********");
        }

        // Absent timeouts are passed as 0 for connect and -1 for read, and the builder then keeps
        // its own defaults.
        FetchResult result = FetchResult.fetchAsString(builder, connectTimeoutMS == null ? 0 : connectTimeoutMS.intValue(), readTimeoutMS == null ? -1 : readTimeoutMS.intValue());
            
        String data = result.getResponseData();
        // The body is logged only in debug mode and only when it is present.
        if(data != null && debug){
            Log.p("********** START AGORA RESPONSE **********");
            Log.p(data);
            Log.p("********** END AGORA RESPONSE **********");
        }
        return result;
    }
    
    /**
     * GETs HOST_AGORA_URL/propertyId/folioLookup/folioNumber with the same header and timeout
     * handling as the posting request. In debug mode it logs the URL instead of a body.
     */
    public FetchResult send(Map<String, String> params, String folioNumber) throws Exception {
        
        Integer connectTimeoutMS = params.get("HOST_AGORA_CONNECT_TIMEOUT") == null ? null : Integer.parseInt(params.get("HOST_AGORA_CONNECT_TIMEOUT"));
        Integer readTimeoutMS = params.get("HOST_AGORA_READ_TIMEOUT") == null ? null : Integer.parseInt(params.get("HOST_AGORA_READ_TIMEOUT"));
        
        RequestBuilder builder = Rest.get(params.get("HOST_AGORA_URL") + "/" + 
                                           params.get("HOST_AGORA_PROPERTY_ID") + "/" + "folioLookup" + "/" + folioNumber);
        builder.header("Ocp-Apim-Subscription-Key", params.get("HOST_AGORA_API_KEY")).jsonContent();
   
        if(params.get("HOST_AGORA_CONNECT_TIMEOUT") != null){
            builder.timeout(Integer.parseInt(params.get("HOST_AGORA_CONNECT_TIMEOUT")));
        }
        
        if(params.get("HOST_AGORA_READ_TIMEOUT") != null){
            builder.readTimeout(Integer.parseInt(params.get("HOST_AGORA_READ_TIMEOUT")));
        }
        
        if(debug){
            Log.p("********** START AGORA REQUEST **********");
            Log.p(builder.getRequestUrl());
            Log.p("********** END AGORA REQUEST **********");
        }

        FetchResult result = FetchResult.fetchAsString(builder, connectTimeoutMS == null ? 0 : connectTimeoutMS.intValue(), readTimeoutMS == null ? -1 : readTimeoutMS.intValue());
            
        String data = result.getResponseData();
        if(data != null && debug){
            Log.p("********** START AGORA RESPONSE **********");
            Log.p(data);
            Log.p("********** END AGORA RESPONSE **********");
        }
        return result;
    }
    
    @Override
    public boolean ping(){
        // Reports the host as reachable without making any network call.
        return true;
    }
}
