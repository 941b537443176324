/*
 * Carries out room-charge payments against a MAGPIE service over XML. cancel, sale and folioInfo
 * run the same path: validate the signature and configuration, build a magpieRequest holding an
 * auth block plus one operation element, post it through send, then map the parsed magpieResponse
 * onto a PaymentCardDataResponse with code "0" on success and "1" on failure. authorize reuses
 * sale, while refund and adjust are answered locally without any network call. send relies on the
 * inner ConnectionRequest, which serializes the request element as the body and parses the reply
 * into an Element.
 */
package com.selnoto.host.magpie;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.util.Base64;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {

    private static String BATCH_PREFIX = "mp_batch_";
    private static String settings = "MPPaymentHandler.phn";
    private static java.util.Hashtable batches = new java.util.Hashtable();

    public PaymentHandler() {
    }

    public PaymentHandler(FileReplicator settings, 
            Security.TrustedHostNames trustedHostNames, 
            Security.KeyStoreManager keyStoreManager, 
            EmailManager emailManager) {
        super(settings, trustedHostNames, keyStoreManager, emailManager);
    }

    @Override
    public void init(Map params) {
        super.init(params);
        // Boolean.parseBoolean gives false for a missing or non-"true" value, so debug logging of
        // request and response XML stays off unless "debug" is set to true.
        debug = Boolean.parseBoolean((String)params.get("debug"));
    }

    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> params) throws IOException {
        // No batch is opened remotely; callers receive an empty batch identifier.
        return "";
    }    

    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> params, ArrayList<String> batches) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        if (debug) {
            Log.p("Closing MAGPIE batch");
        }
        try {
            // Only the signature and configuration are checked; the settlement itself is left to
            // the remote service, so a passing check always reports success.
            validate(signature, params);
            response.setProcessed(true);
            response.setCode("0");
            response.setMessage("Batch will auto settle on MAGPIE");
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch (" + e.getMessage() + ")");
        }    
        return response;
    }

    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        // Rejected locally without validation or a network call.
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not supported, request refund at front desk");
        
        return response;         
    }

    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, params);

            Element magpieRequest = new Element(Fields.MAGPIE_REQUEST);
            Element voidRoomCharge = new Element(Fields.VOID_ROOM_CHARGE);
            
            // The reference number holds the folio id that sale stored on its response, and the
            // approval below is the code sale got back, so a void names the same charge.
            String folioId = paymentCardData.getRefNumber();
            
            // The auth block is added first so it precedes the operation element inside
            // magpieRequest.
            appendAuth(params, magpieRequest);
            magpieRequest.addChild(voidRoomCharge);
            voidRoomCharge.addChild(XmlUtils.createElement(Fields.FOLIO_ID, folioId));
            voidRoomCharge.addChild(XmlUtils.createElement(Fields.APPROVAL_CODE, paymentCardData.getApproval()));
            
            Element jsonResponse = send(params, magpieRequest);
            if(jsonResponse != null) {
                // A reply whose root is not magpieResponse is treated as invalid even if it
                // parsed.
                if(jsonResponse.getTagName().equals(Fields.MAGPIE_RESPONSE)) {
                    Element successElement = XmlUtils.getElement(jsonResponse, Fields.SUCCESS);
                    if(successElement != null) {
                        String message = null;
                        // Text inside the success tag becomes the message; an empty or missing
                        // text falls back to "Approved".
                        if(successElement.isTextElement()) {
                            message = successElement.getText();
                        }                
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(message == null || message.length() <= 0 ? "Approved" : message);
                        response.setRefNumber(folioId);                 
                    } else {
                        Element error = XmlUtils.getElement(jsonResponse, Fields.ERROR);
                        if(error != null) {
                            response.setProcessed(false);
                            response.setCode("1");
                            response.setMessage("Unable to process void (" + XmlUtils.getChildValue(jsonResponse, Fields.ERROR) + ")");                            
                        } else {
                            // Warning is only consulted when there is no error tag; if none of
                            // success, error or warning is present, no result is set on the
                            // response here.
                            error = XmlUtils.getElement(jsonResponse, Fields.WARNING);
                            if(error != null) {
                                response.setProcessed(false);
                                response.setCode("1");
                                response.setMessage("Unable to process void (" + XmlUtils.getChildValue(jsonResponse, Fields.WARNING) + ")");                            
                            }                            
                        }
                    }
                } else { 
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process void. Invalid response.");
                }

            } else {
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process void");
            }
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + e.getMessage() + ")");
        }    
        return response;        
    }

    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, params);

            Element magpieRequest = new Element(Fields.MAGPIE_REQUEST);
            Element postRoomCharge = new Element(Fields.POST_ROOM_CHARGE);
            
            String folioId = paymentCardData.getRefNumber();
            long tip = paymentCardData.getTip();
            // A GRATUITY value that is not a whole number throws NumberFormatException, which the
            // generic catch turns into a code "1" response.
            long gratuity = (params.get("GRATUITY") == null) ? 0 : Long.parseLong(params.get("GRATUITY"));
            
            appendAuth(params, magpieRequest);
            magpieRequest.addChild(postRoomCharge);
            postRoomCharge.addChild(XmlUtils.createElement(Fields.FOLIO_ID, folioId));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.TERMINAL_ID, params.get("TERMINAL_ID")));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.SUB_TOTAL, Long.toString(paymentCardData.getSubTotal())));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.TAX, Long.toString(paymentCardData.getTax())));
            // the tip is sent without the gratuity, which goes separately
            postRoomCharge.addChild(XmlUtils.createElement(Fields.TIP, Long.toString(tip - gratuity)));
            // With a card tip of 500 and GRATUITY 150, the request carries tip 350 and gratuity
            // 150, which add back to the card's tip.
            postRoomCharge.addChild(XmlUtils.createElement(Fields.GRATUITY, Long.toString(gratuity)));
            
            Element jsonResponse = send(params, magpieRequest);
            if(jsonResponse != null) {
                if(jsonResponse.getTagName().equals(Fields.MAGPIE_RESPONSE)) {
                    Element successElement = XmlUtils.getElement(jsonResponse, Fields.SUCCESS);
                    if(successElement != null) {
                        String message = null;
                        if(successElement.isTextElement()) {
                            message = successElement.getText();
                        }                
                        // The approval code is read from the roomCharge element, not from the
                        // success tag.
                        Element result = XmlUtils.getElement(jsonResponse, Fields.ROOM_CHARGE);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(message == null || message.length() <= 0 ? "Approved" : message);
                        response.setApproval(XmlUtils.getChildValue(result, Fields.APPROVAL_CODE));
                        // The folio id is kept as the reference number so a later cancel can send
                        // it back.
                        response.setRefNumber(folioId);                 
                    } else {
                        Element error = XmlUtils.getElement(jsonResponse, Fields.ERROR);
                        if(error != null) {
                            response.setProcessed(false);
                            response.setCode("1");
                            response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(jsonResponse, Fields.ERROR) + ")");                            
                        } else {
                            error = XmlUtils.getElement(jsonResponse, Fields.WARNING);
                            if(error != null) {
                                response.setProcessed(false);
                                response.setCode("1");
                                response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(jsonResponse, Fields.WARNING) + ")");                            
                            }                            
                        }
                    }
                } else { 
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process payment. Invalid response.");
                }

            } else {
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process payment");
            }
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            // Appending an empty string turns a null exception message into the text "null"
            // instead of a null message.
            response.setMessage(e.getMessage() + "");
        }    
        return response;        
    }


    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        // An authorization posts the room charge at once, exactly as a sale does.
        return sale(signature, params, paymentCardData);
    }


    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        // Adjustments are refused locally; the message tells the user to void and enter the charge
        // again.
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not adjustable, void and reenter");
        
        return response;   
    }


    @Override
    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, params);
            
            Element magpieRequest = new Element(Fields.MAGPIE_REQUEST);
            Element getRoomInfo = new Element(Fields.GET_ROOM_INFO);
            
            // The room number arrives Base64-encoded and encrypted in the card number field; it is
            // decoded, then decrypted by the inherited helper, and stays null when no number is
            // given.
            String roomNumber = paymentCardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(paymentCardData.getNumber().getBytes()));
            
            appendAuth(params, magpieRequest);
            magpieRequest.addChild(getRoomInfo);
            getRoomInfo.addChild(XmlUtils.createElement(Fields.ROOM_NUMBER, roomNumber));
            
            Element jsonResponse = send(params, magpieRequest);
            if(jsonResponse != null) {
                if(jsonResponse.getTagName().equals(Fields.MAGPIE_RESPONSE)) {
                    Element successElement = XmlUtils.getElement(jsonResponse, Fields.SUCCESS);
                    if(successElement != null) {
                        String message = null;
                        if(successElement.isTextElement()) {
                            message = successElement.getText();
                        }                
                        // Each roomInfo may hold several folioInfo children, and every folio
                        // becomes one entry in the result table.
                        Vector<Element> roomInfo = XmlUtils.getChildElements(jsonResponse, Fields.ROOM_INFO);
                        Hashtable result = new Hashtable();
                        for(Element info : roomInfo) {
                            for(Element folio : XmlUtils.getChildElements(info, Fields.FOLIO_INFO)) {
                                String folioId = XmlUtils.getChildValue(folio, Fields.FOLIO_ID);
                                String roomNum = XmlUtils.getChildValue(info, Fields.ROOM_NUMBER);
                                // A room 101 with folio 77 for customer Guest yields the entry 77
                                // -> "101: Guest"; a repeated folio id keeps the later entry, and
                                // a null folio id makes Hashtable.put throw, which ends in the
                                // generic catch.
                                result.put(folioId, roomNum + ": " + XmlUtils.getChildValue(folio, Fields.CUSTOMER_NAME));
                            } 
                        }
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(message == null || message.length() <= 0 ? "Found" : message);
                        response.setResult(result);
                    } else {
                        Element error = XmlUtils.getElement(jsonResponse, Fields.ERROR);
                        if(error != null) {
                            response.setProcessed(false);
                            response.setCode("1");
                            response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(jsonResponse, Fields.ERROR) + ")");                            
                        } else {
                            error = XmlUtils.getElement(jsonResponse, Fields.WARNING);
                            if(error != null) {
                                response.setProcessed(false);
                                response.setCode("1");
                                response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(jsonResponse, Fields.WARNING) + ")");                            
                            }                            
                        }
                    }
                } else { 
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process payment. Invalid response.");
                }

            } else {
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process payment");
            }            
        } catch (PublicKeyMismatchException e) {
            Log.e(e);
            throw e;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage(e.getMessage() + "");
        }    
        return response;              
    }
    
    @Override
    public void validate(Signature signature, Map<String, String> params) throws Exception {
        // Inherited checks run first; then a missing service URL fails every caller before any
        // request is built.
        super.validate(signature, params);
        if(params.get("HOST_MAGPIE_URL") == null) {
            throw new Exception("Configuration for MAGPIE missing params, contact support");
        }
    }
    
    /**
     * Credentials come from the HOST_MAGPIE_* parameters and are sent in plain form in the body;
     * buildRequestBody masks only the password in its debug log.
     */
    private void appendAuth(Map<String, String> params, Element magpieRequest) {
        Element auth = new Element(Fields.AUTH);        
        magpieRequest.addChild(auth);    
        auth.addChild(XmlUtils.createElement(Fields.PROPERTY_ID, params.get("HOST_MAGPIE_PROPERTY_ID")));
        auth.addChild(XmlUtils.createElement(Fields.USERNAME, params.get("HOST_MAGPIE_USERNAME")));
        auth.addChild(XmlUtils.createElement(Fields.PASSWORD, params.get("HOST_MAGPIE_PASSWORD")));
    }

    public Element send(Map<String, String> params, Element magpieRequest) throws Exception {
        // -1 marks an unset timeout; a non-numeric value throws here, outside the try block below,
        // so it reaches the caller without the "Unable to connect" wrapping.
        int connectTimeout = (params.get("HOST_MAGPIE_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(params.get("HOST_MAGPIE_CONNECT_TIMEOUT")));
        int readTimeout = (params.get("HOST_MAGPIE_READ_TIMEOUT") == null ? -1 : Integer.parseInt(params.get("HOST_MAGPIE_READ_TIMEOUT")));
        // The inner ConnectionRequest is built in POST mode and holds the request element until
        // the body is written.
        ConnectionRequest connectionRequest = new ConnectionRequest(params.get("HOST_MAGPIE_URL"), true, magpieRequest);
        
        try {
            // Both timeouts are applied through the same setTimeout call.
            if(connectTimeout != -1) {
                connectionRequest.setTimeout(connectTimeout);
            }
            if(readTimeout != -1) {
                connectionRequest.setTimeout(readTimeout);
            }
    
            connectionRequest.setContentType("application/xml");
            connectionRequest.setPost(true);
    
            // An empty listener is registered for network exceptions, and the outcome is then
            // judged only by the response code check below.
            connectionRequest.addExceptionListener((e) -> {});
            // Blocks the calling thread until the request has completed.
            NetworkManager.getInstance().addToQueueAndWait(connectionRequest);
            // The overridden getResponseCode reports 200 only when a non-empty XML element was
            // parsed, so an empty or unparsed reply lands here.
            if (connectionRequest.getResponseCode() != 200) {
                throw new Exception(connectionRequest.getResponseErrorMessage());
            }
            // The parsed root element is returned; callers check its tag name before reading it.
            return connectionRequest.getResponse();
            
        } catch (Exception e) {
            // Every failure inside the try block, including the response code exception, is logged
            // and rethrown with an "Unable to connect to MAGPIE" prefix.
            Log.e(e);
             throw new Exception("Unable to connect to MAGPIE (" + e.getMessage() + ")");
        }
    }

    @Override
    public boolean ping(){
        // Reports availability without contacting the service.
        return true;
    }
    
    /**
     * Inner rather than static so it can read the outer debug flag; it writes the stored request
     * element as the body and keeps the parsed reply in response.
     */
    class ConnectionRequest extends com.codename1.io.ConnectionRequest { 
        byte[] responseData = null;
        Element response = null;
        String errorMsg = null;
        Element request;

        public ConnectionRequest(String url, boolean post, Element request) {
            super(url, post);
            this.request = request;
        }
       
        @Override
        protected void readResponse(InputStream input) throws IOException {
            // The reader uses the platform default charset.
            InputStreamReader iisr = new InputStreamReader(input);
            XMLParser parser = new XMLParser();
            XMLWriter writer = new XMLWriter(false);
            // Case-sensitive parsing means response tags must match the Fields constants exactly.
            parser.setCaseSensitive(true);
            
            // The parsed element is stored for getResponse and getResponseCode; the writer is only
            // needed for debug logging.
            response = parser.parse(iisr);
            if(debug){
                Log.p("********** START MAGPIE RESPONSE **********");
                Log.p(writer.toXML(response));
                Log.p("********** END MAGPIE RESPONSE **********");
            }
            
        }

        @Override
        public byte[] getResponseData() {
            return responseData;
        }

        public Element getResponse() {
            return response;
        }

        // a parsed, non-empty XML response counts as success
        @Override
        public int getResponseCode() {
            // A code of 0 makes send throw, using getResponseErrorMessage as the exception detail.
            return response != null && !response.isEmpty() ? 200 : 0;
        }

        @Override
        public String getResponseErrorMessage() {
            return errorMsg;
        }

        @Override
        protected void buildRequestBody(OutputStream os) throws IOException {
            XMLWriter writer = new XMLWriter(false);
            String requestStr = writer.toXML(request);
            if(debug){
                // mask the password before logging
                String logStr = requestStr;
                // For "<password>abc</password>", start is 0 and end is 13; the first 10
                // characters "<password>" are kept, "********" follows, then the text from
                // "</password>" on, so only the value is hidden.
                int start = logStr.indexOf("<" + Fields.PASSWORD + ">");
                int end = logStr.indexOf("</" + Fields.PASSWORD + ">");
                if(start >= 0 && end > start) {
                    logStr = logStr.substring(0, start + Fields.PASSWORD.length() + 2) + "********" + logStr.substring(end);
                }
                Log.p("********** START MAGPIE REQUEST **********");
                Log.p(logStr);
                Log.p("********** END MAGPIE REQUEST **********");
            }
            // The unmasked XML is sent, encoded with the platform default charset.
            os.write(requestStr.getBytes());
            os.flush();
            // The stream is flushed and closed once the whole body is written.
            os.close();
        }   
    }     
}
