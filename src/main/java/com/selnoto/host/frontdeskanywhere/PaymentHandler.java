/*
 * Connects the host's payment operations to a front desk property service over XML, so that
 * charges are posted to or voided from a guest's room folio instead of a card. sale, cancel and
 * folioInfo each validate the signature and configuration, build a request with an auth block
 * followed by one operation element, and pass it to send. send posts it through the inner
 * ConnectionRequest and returns the parsed reply root. Each operation maps that reply's success,
 * error or warning child onto a PaymentCardDataResponse with code "0" or "1". Opening and closing
 * batches, refunds and adjustments make no network call.
 */
package com.selnoto.host.frontdeskanywhere;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {

    private static String BATCH_PREFIX = "fa_batch_";
    private static String settings = "FAPaymentHandler.phn";

    private static Hashtable batches = new Hashtable();

    public PaymentHandler() {
    }

    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
    }

    /**
     * The debug flag controls the request and response logging here and in the inner
     * ConnectionRequest. Boolean.valueOf yields true only for the text "true" in any letter case,
     * so a missing or different value turns logging off.
     */
    public void init(Map parameters) {
        super.init(parameters);
        debug = Boolean.valueOf((String)parameters.get("debug"));

    }

    /**
     * Returns an empty batch id and contacts nothing.
     */
    public synchronized String openBatch(Signature signature, Map<String,String> parameters) throws IOException {
        return "";
    }

    /**
     * Only the inherited signature checks and the URL check run, then the batch is reported
     * processed with code "0". A key mismatch is logged and rethrown to the caller, while any
     * other failure becomes code "1" with the exception's message.
     */
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String,String> parameters, ArrayList<String> authCodes) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        if (debug) {
            Log.p("Closing FRONTDESK ANYWHERE batch");
        }

        try {
            validate(signature, parameters);
            response.setProcessed(true);
            response.setCode("0");
            response.setMessage("Batch will auto settle on FRONTDESK ANYWHERE");
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception ioe) {
            Log.e(ioe);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch (" + ioe.getMessage() + ")");
        }
        return response;
    }

    /*
    Not supported
    */
    public PaymentCardDataResponse refund(Signature signature, Map<String,String> parameters, PaymentCardData cardData) {
        // Refunds fail with code "1" and send nothing.
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not supported, request refund at front desk");
        return response;
    }

    /*
    Void
    */
    public PaymentCardDataResponse cancel(Signature signature, Map<String,String> parameters, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Voids a room charge by sending the folio id held in the card data's reference number
        // together with the approval code from the original posting. On success the same folio id
        // is returned as the reference.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        Element frontdeskAnywhereRequest;
        Element frontdeskAnywhereResponse;
        Element element;

        try {
            validate(signature, parameters);

            frontdeskAnywhereRequest = new Element(Fields.FRONTDESK_ANYWHERE_REQUEST);
            Element frontVoidRoomCharge = new Element(Fields.VOID_ROOM_CHARGE);
            String folioId = cardData.getRefNumber();

            // The auth block is added before the operation element, so it becomes the first child
            // of the request root.
            appendAuth(parameters, frontdeskAnywhereRequest);
            frontdeskAnywhereRequest.addChild(frontVoidRoomCharge);

            frontVoidRoomCharge.addChild(XmlUtils.createElement(Fields.FOLIO_ID, folioId));
            frontVoidRoomCharge.addChild(XmlUtils.createElement(Fields.APPROVAL_CODE, cardData.getApproval()));

            frontdeskAnywhereResponse = send(parameters, frontdeskAnywhereRequest);
            if (frontdeskAnywhereResponse != null) {
                // A root with any other tag, compared case-sensitively, is reported as an invalid
                // response.
                if (frontdeskAnywhereResponse.getTagName().equals(Fields.FRONTDESK_ANYWHERE_RESPONSE)) {
                    element = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.SUCCESS);
                    // Success is checked before error and warning, so a reply holding both success
                    // and error counts as approved. Unless the success element itself is a text
                    // element, msgValue stays null and the message is "Approved".
                    if (element != null) {

                        String msgValue = null;
                        if (element.isTextElement()) {
                            msgValue = element.getText();
                        }

                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(msgValue == null || msgValue.length() <= 0 ? "Approved" : msgValue);
                        response.setRefNumber(folioId);
                    } else {
                        // Error takes precedence over warning, and either one marks the void as
                        // failed with that element's text inside the message.
                        element = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.ERROR);
                        if (element != null) {
                            response.setProcessed(false);
                            response.setCode("1");
                            response.setMessage("Unable to process void (" + XmlUtils.getChildValue(frontdeskAnywhereResponse, Fields.ERROR) + ")");
                        } else {
                            element = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.WARNING);
                            if (element != null) {
                                response.setProcessed(false);
                                response.setCode("1");
                                response.setMessage("Unable to process void (" + XmlUtils.getChildValue(frontdeskAnywhereResponse, Fields.WARNING) + ")");
                            }
                        }
                    }
                }
                else {
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process void. Invalid response.");
                }
            } else {
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process void");
            }


        } catch (PublicKeyMismatchException pkme) {
            // Key mismatches are logged and rethrown instead of being folded into the response,
            // unlike every other exception caught below.
            Log.e(pkme);
            throw pkme;
        } catch (Exception ioe) {
            // Other failures, including the wrapped connection error from send, become code "1".
            // For example, the message reads "Unable to process void (Unable to connect to
            // FRONTDESKANYWHERE (...))".
            Log.e(ioe);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + ioe.getMessage() + ")");
        }
        return response;
    }

    /**
     * Posts a charge to the folio named by the card data's reference number, with order details
     * taken from the host parameters and amounts taken from the card data. On success the folio id
     * is returned as the reference, and the approval comes from the reply's roomCharge element.
     */
    public PaymentCardDataResponse sale(Signature signature, Map<String,String> parameters, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        Element frontdeskAnywhereRequest;
        Element frontdeskAnywhereResponse;
        Element element;

        try {
            validate(signature, parameters);

            frontdeskAnywhereRequest = new Element(Fields.FRONTDESK_ANYWHERE_REQUEST);
            Element postRoomCharge = new Element(Fields.POST_ROOM_CHARGE);
            String folioId = cardData.getRefNumber();

            appendAuth(parameters, frontdeskAnywhereRequest);
            frontdeskAnywhereRequest.addChild(postRoomCharge);

            postRoomCharge.addChild(XmlUtils.createElement(Fields.FOLIO_ID, folioId));
            // Order name and remote id are added whether or not the map holds them, but the order
            // id element is added only when it is present.
            postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_NAME, parameters.get("ORDER_NAME")));
            if (parameters.get("ORDER_ID") != null) {
                postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_ID, parameters.get("ORDER_ID")));
            }
            postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_REMOTE_ID, parameters.get("ORDER_REMOTE_ID")));
            // Amounts are sent as the decimal text of the long values with no scaling, e.g. a
            // subtotal of 1250 is sent as "1250". Gratuity is always sent as "0".
            postRoomCharge.addChild(XmlUtils.createElement(Fields.SUB_TOTAL, Long.toString(cardData.getSubTotal())));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.TIP, Long.toString(cardData.getTip())));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.GRATUITY, "0"));

            frontdeskAnywhereResponse = send(parameters, frontdeskAnywhereRequest);
            if (frontdeskAnywhereResponse != null) {
                if (frontdeskAnywhereResponse.getTagName().equals(Fields.FRONTDESK_ANYWHERE_RESPONSE)) {
                    element = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.SUCCESS);
                    if (element != null) {
                        String msgValue = null;
                        if (element.isTextElement()) {
                            msgValue = element.getText();
                        }
                        // The approval code sits inside the roomCharge element of the reply, not
                        // under success.
                        Element roomCharge = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.ROOM_CHARGE);

                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(msgValue == null || msgValue.length() <= 0 ? "Approved" : msgValue);
                        response.setApproval(XmlUtils.getChildValue(roomCharge, Fields.APPROVAL_CODE));
                        response.setRefNumber(folioId);
                    } else {
                        element = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.ERROR);
                        if (element != null) {
                            response.setProcessed(false);
                            response.setCode("1");
                            response.setMessage("Unable to process void (" + XmlUtils.getChildValue(frontdeskAnywhereResponse, Fields.ERROR) + ")");
                        } else {
                            element = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.WARNING);
                            if (element != null) {
                                response.setProcessed(false);
                                response.setCode("1");
                                response.setMessage("Unable to process void (" + XmlUtils.getChildValue(frontdeskAnywhereResponse, Fields.WARNING) + ")");
                            }
                        }
                    }
                }
                else {
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process void. Invalid response.");
                }
            } else {
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process void");
            }

        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception ioe) {
            // As in cancel, any non-key exception, including a malformed timeout or a connection
            // failure, is turned into a code "1" response.
            Log.e(ioe);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + ioe.getMessage() + ")");
        }
        return response;
    }

    /**
     * Authorization is carried out as a full sale, so authorizing already posts the charge to the
     * folio.
     */
    public PaymentCardDataResponse authorize(Signature signature, Map<String,String> parameters, PaymentCardData cardData) throws PublicKeyMismatchException {
        return sale(signature, parameters, cardData);
    }

    /**
     * Adjustments are refused with code "1" and no request, and the caller is told to void and
     * re-enter instead.
     */
    public PaymentCardDataResponse adjust(Signature signature, Map<String,String> parameters, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not adjustable, void and reenter");
        return response;
    }

    /**
     * Looks up the folios for a room and returns them as the response result: a map from folio id
     * to a label made of the room number, a colon and the customer name.
     */
    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> parameters, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        Element frontdeskAnywhereRequest;
        Element frontdeskAnywhereResponse;

        try {
            validate(signature, parameters);

            frontdeskAnywhereRequest = new Element(Fields.FRONTDESK_ANYWHERE_REQUEST);
            Element getRoomInfo = new Element(Fields.GET_ROOM_INFO);
            // The room number arrives in the card number field, Base64-encoded and encrypted. It
            // is decoded, then decrypted by the inherited helper. A null number leaves the room
            // number null, but the request is still sent.
            String roomNumber = (cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes())));

            appendAuth(parameters, frontdeskAnywhereRequest);
            frontdeskAnywhereRequest.addChild(getRoomInfo);

            getRoomInfo.addChild(XmlUtils.createElement(Fields.ROOM_NUMBER, roomNumber));

            frontdeskAnywhereResponse = send(parameters, frontdeskAnywhereRequest);
            if (frontdeskAnywhereResponse != null) {
                if (frontdeskAnywhereResponse.getTagName().equals(Fields.FRONTDESK_ANYWHERE_RESPONSE)) {
                    Element element = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.SUCCESS);
                    if (element != null) {
                        // Unlike cancel and sale, the success text is read with getChildValue on
                        // the root. A null or empty value gives the message "Found".
                        String msgValue = XmlUtils.getChildValue(frontdeskAnywhereResponse, Fields.SUCCESS);

                        Vector<Element> roomInfo = XmlUtils.getChildElements(frontdeskAnywhereResponse, Fields.ROOM_INFO);
                        Hashtable<String,String> folios = new Hashtable<String,String>();
                        // Each roomInfo may hold several folioInfo entries. For example,
                        // roomNumber 101 with folio F7 for customer Guest gives the entry F7 ->
                        // "101: Guest". Because Hashtable keys are unique, a folio id that appears
                        // more than once keeps only the last label put.
                        for (Enumeration<Element> enumFolios = roomInfo.elements(); enumFolios.hasMoreElements();) {
                            Element room = enumFolios.nextElement();
                            Vector<Element> folioInfo = XmlUtils.getChildElements(room, Fields.FOLIO_INFO);
                            for (Enumeration<Element> enumFolio = folioInfo.elements(); enumFolio.hasMoreElements();) {
                                Element folio = enumFolio.nextElement();
                                String desc = XmlUtils.getChildValue(room, Fields.ROOM_NUMBER) + ": " + XmlUtils.getChildValue(folio, Fields.CUSTOMER_NAME);
                                folios.put(XmlUtils.getChildValue(folio, Fields.FOLIO_ID), desc);
                            }
                        }

                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(msgValue == null || msgValue.length() <= 0 ? "Found" : msgValue);
                        response.setResult(folios);
                    } else {
                        element = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.ERROR);
                        if (element != null) {
                            response.setProcessed(false);
                            response.setCode("1");
                            response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(frontdeskAnywhereResponse, Fields.ERROR) + ")");
                        } else {
                            element = XmlUtils.getElement(frontdeskAnywhereResponse, Fields.WARNING);
                            if (element != null) {
                                response.setProcessed(false);
                                response.setCode("1");
                                response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(frontdeskAnywhereResponse, Fields.WARNING) + ")");
                            }
                        }
                    }
                }
                else {
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process payment. Invalid response.");
                }
            } else {
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process payment");
            }

        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception ioe) {
            Log.e(ioe);
            response.setProcessed(false);
            response.setCode("1");
            // The bare exception message is used here, and appending "" turns a null message into
            // the text "null".
            response.setMessage(ioe.getMessage() + "");
        }

        return response;
    }

    /**
     * Runs the inherited signature checks first, then requires the service URL. Credentials and
     * timeouts are not checked at this point.
     */
    public void validate(Signature signature, Map<String,String> parameters) throws Exception {
        super.validate(signature, parameters);

        if (parameters.get("HOST_FRONTDESK_ANYWHERE_URL") == null) {
            throw new Exception("Configuration for FRONTDESK ANYWHERE missing params, contact support");
        }
    }

    /**
     * Builds the auth block from the three credential parameters, placing each one as a child
     * element in order.
     */
    private void appendAuth(Map<String, String> parameters, Element request) {
        Element auth = new Element(Fields.AUTH);
        request.addChild(auth);
        auth.addChild(XmlUtils.createElement(Fields.PROPERTY_ID, parameters.get("HOST_FRONTDESK_ANYWHERE_PROPERTY_ID")));
        auth.addChild(XmlUtils.createElement(Fields.USERNAME, parameters.get("HOST_FRONTDESK_ANYWHERE_USERNAME")));
        auth.addChild(XmlUtils.createElement(Fields.PASSWORD, parameters.get("HOST_FRONTDESK_ANYWHERE_PASSWORD")));
    }

    public Element send(Map<String,String> parameters, Element request) throws Exception {
        // A missing timeout setting maps to -1, which keeps the connection's default. A
        // non-numeric value makes parseInt throw here, before the try block, so the exception
        // reaches the caller without the connection prefix.
        int connectionTimeout = parameters.get("HOST_FRONTDESK_ANYWHERE_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(parameters.get("HOST_FRONTDESK_ANYWHERE_CONNECT_TIMEOUT"));
        int readTimeout = parameters.get("HOST_FRONTDESK_ANYWHERE_READ_TIMEOUT") == null ? -1 : Integer.parseInt(parameters.get("HOST_FRONTDESK_ANYWHERE_READ_TIMEOUT"));

        ConnectionRequest connection = new ConnectionRequest(parameters.get("HOST_FRONTDESK_ANYWHERE_URL"), true, request);
        try {
            if (connectionTimeout != -1) {
                connection.setTimeout(connectionTimeout);
            }
            if (readTimeout != -1) {
                connection.setTimeout(readTimeout);
            }
            connection.setContentType("application/xml");
            connection.setPost(true);
            // Errors are reported through the response code below
            connection.addExceptionListener(evt -> {
            });
            // Blocks the calling thread until the request has run through the Codename One network
            // queue.
            NetworkManager.getInstance().addToQueueAndWait(connection);
            // This code is computed by the inner class from the parsed body, not taken from the
            // HTTP status, so any non-empty parsed reply counts as 200.
            if (connection.getResponseCode() == 200) {
                return connection.getResponse();
            }
            // The exception thrown here is caught just below and rewrapped, so every failure
            // inside the try leaves send with the "Unable to connect to FRONTDESKANYWHERE (...)"
            // message.
            throw new Exception(connection.getResponseErrorMessage());
        } catch (Exception ioe) {
            Log.e(ioe);
            throw new Exception("Unable to connect to " + "FRONTDESKANYWHERE" + " (" + ioe.getMessage() + ")");
        }
    }

    /**
     * Reports the service as reachable without making any request.
     */
    public boolean ping() {
        return true;
    }

    /**
     * A non-static inner class, so it can read the handler's debug flag. It writes the request
     * element as the POST body and keeps the parsed reply tree instead of raw bytes.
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

        /**
         * Parses the whole body as case-sensitive XML into response, so tag comparisons elsewhere
         * must match case exactly. With debug on, the parsed tree is re-serialized and logged.
         */
        protected void readResponse(InputStream in) throws IOException {
            InputStreamReader reader = new InputStreamReader(in);
            XMLParser parser = new XMLParser();
            XMLWriter writer = new XMLWriter(false);

            parser.setCaseSensitive(true);

            response = parser.parse(reader);
            if (debug) {
                Log.p("********** START FRONTDESKANYWHERE RESPONSE **********");
                Log.p(writer.toXML(response));
                Log.p("********** END FRONTDESKANYWHERE RESPONSE **********");
            }
        }

        public byte[] getResponseData() {
            return this.responseData;
        }

        public Element getResponse() {
            return this.response;
        }

        public int getResponseCode() {
            // Derives a status from the parse result: 200 when a non-empty root was parsed and 0
            // otherwise, whatever the server's HTTP status was.
            if (this.response != null && !this.response.isEmpty()) {
                return 200;
            }
            return 0;
        }

        public String getResponseErrorMessage() {
            return errorMsg;
        }

        /**
         * Serializes the request element and writes it as the body in the platform default
         * charset, then flushes and closes the stream.
         */
        protected void buildRequestBody(OutputStream out) throws IOException {
            XMLWriter writer = new XMLWriter(false);
            String requestStr = writer.toXML(request);
            if (debug) {
                // Mask the password before logging the request
                String logStr = requestStr;
                int start = logStr.indexOf("<password>");
                int end = logStr.indexOf("</password>");
                // Only the first password element is masked, and only when its closing tag follows
                // it. For example, "<password>abc</password>" is logged as
                // "<password>****</password>", while the bytes actually sent stay unmasked.
                if (start != -1 && end > start) {
                    logStr = logStr.substring(0, start + "<password>".length()) + "****" + logStr.substring(end);
                }
                Log.p("********** START FRONTDESKANYWHERE REQUEST **********");
                Log.p(logStr);
                Log.p("********** END FRONTDESKANYWHERE REQUEST **********");
            }
            out.write(requestStr.getBytes());
            out.flush();
            out.close();
        }
    }
}
