/*
 * Posts point-of-sale charges to hotel room folios through WebRezPro and looks up guests by room,
 * serving as both payment and PMS handler. sale builds an XML tree holding an auth block and then
 * postRoomCharge. send posts that tree through the inner ConnectionRequest, which writes it out in
 * buildRequestBody and parses the reply in readResponse. sale then maps the reply's success, error
 * or warning child onto a PaymentCardDataResponse. cancel and authorize reuse sale, and folioInfo
 * follows the same path with getRoomInfo. refund, adjust, openBatch and closeBatch send nothing to
 * the host.
 */
package com.selnoto.host.webrezpro;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.db.Mappable;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {

	private static String BATCH_PREFIX = "wrp_batch_";
	

	private static String settings = "WRPPaymentHandler.phn";
	private static Hashtable batches = new Hashtable();


	
	public PaymentHandler() {
		super();
	}

	public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames,  Security.KeyStoreManager keyStoreManager,  EmailManager emailManager) {
		super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
	}

	@Override
	public void init(Map settings) {
		super.init(settings);
		// A missing or non-"true" value leaves debug off, since parseBoolean(null) is false; debug
		// gates the request and response logging in ConnectionRequest.
		debug = Boolean.parseBoolean((String)settings.get("debug"));
	}

	
	@Override
	public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
		return "";
	}	
	
	@Override
	public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> list) throws PublicKeyMismatchException {
		PaymentCardDataResponse response = new PaymentCardDataResponse();
		if(debug) {
			Log.p("Closing WEBREZPRO batch");
		}
		try {
			validate(signature, config);
			response.setProcessed(true);
			response.setCode("0");
			response.setMessage("Batch will auto settle on WEBREZPRO");
		} catch(PublicKeyMismatchException t) {
			Log.e(t);
			throw t;
		} catch(Exception t) {
			Log.e(t);
			response.setProcessed(false);
			response.setCode("1");
			response.setMessage("Unable to close batch (" + t.getMessage() + ")");
		}
		return response;
	}

	@Override
	public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData pd) {
		PaymentCardDataResponse response = new PaymentCardDataResponse();
		response.setProcessed(false);
		response.setCode("1");
		response.setMessage("Transaction is not supported, request refund at front desk");
		return response;
	}

	@Override
	public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData pd) throws PublicKeyMismatchException {
		// Reverses a charge by posting a second one with negated amounts, so subtotal 1000 and tax
		// 80 are posted as -1000 and -80. pd is changed in place, so the caller's object keeps the
		// negated amounts afterwards.
		pd.setSubTotal(-pd.getSubTotal());
		pd.setTax(-pd.getTax());
		pd.setTip(-pd.getTip());
		// GRATUITY is negated in a copy, so the caller's map keeps its value. With tip 200 and
		// gratuity 50, the sale posted tip 150 and gratuity 50; the reversal posts tip -200-(-50)
		// = -150 and gratuity -50.
		Map<String, String> cancelConfig = config;
		if(config.get("GRATUITY") != null) {
			cancelConfig = new HashMap<String, String>(config);
			try {
				cancelConfig.put("GRATUITY", Long.toString(-Long.parseLong(config.get("GRATUITY"))));
			} catch(NumberFormatException e) {
				// left as is, sale reports the failure
			}
		}
		return sale(signature, cancelConfig, pd);
	}

	@Override
	public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData pd) throws PublicKeyMismatchException {
		PaymentCardDataResponse response = new PaymentCardDataResponse();
		try {
			// Validation comes before any XML is built, so a missing URL setting comes back as a
			// code "1" response carrying validate's message.
			validate(signature, config);
			Element webRezProRequest = new Element(Fields.WEBREZPRO_REQUEST); 
			Element postRoomCharge = new Element(Fields.POST_ROOM_CHARGE); 
			// The folio id is taken from the reference number as it stands, unlike folioInfo,
			// which decodes and decrypts pd's number.
			String folioRef = pd.getRefNumber();
			long tip = pd.getTip();
			// A non-numeric GRATUITY throws NumberFormatException, which the outer catch turns
			// into code "1" with that exception's message.
			long gratuity = config.get("GRATUITY") == null ? 0 : Long.parseLong(config.get("GRATUITY"));

			// Auth is added before postRoomCharge, so it is the first child of the request.
			appendAuth(config, webRezProRequest);
			
			webRezProRequest.addChild(postRoomCharge);			
			postRoomCharge.addChild(XmlUtils.createElement(Fields.FOLIO_ID, folioRef));
			// Each optional order element is written only when its key is present in config.
			if(config.containsKey("AREA")) {
				postRoomCharge.addChild(XmlUtils.createElement(Fields.AREA, config.get("AREA")));
			}
			if(config.containsKey("ORDER_TYPE")) {
				postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_TYPE, config.get("ORDER_TYPE")));
			}
			if(config.containsKey("ORDER_NAME")) {
				postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_NAME, config.get("ORDER_NAME")));
			}
			if(config.containsKey("ORDER_ID")) {
				postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_ID, config.get("ORDER_ID")));
			}
			if(config.containsKey("ORDER_REMOTE_ID")) {
				postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_REMOTE_ID, config.get("ORDER_REMOTE_ID")));
			}
			postRoomCharge.addChild(XmlUtils.createElement(Fields.SUB_TOTAL, Long.toString(pd.getSubTotal())));
			postRoomCharge.addChild(XmlUtils.createElement(Fields.TAX, Long.toString(pd.getTax())));
			// Tip 200 with GRATUITY 50 sends tip 150 and gratuity 50, so the two together still
			// equal pd's tip.
			postRoomCharge.addChild(XmlUtils.createElement(Fields.TIP, Long.toString(tip - gratuity)));
			postRoomCharge.addChild(XmlUtils.createElement(Fields.GRATUITY, Long.toString(gratuity)));
			// GROUPS is JSON whose "root" array is mapped to objects, each cast to ParentGroupItem
			// and written as an item with name, subtotal and tax. A parse or cast failure ends the
			// loop quietly; items already added stay, and the charge is still posted.
			if(config.get("GROUPS") != null) {
				JSONParser parser = ObjectMapperProvider.getJSONParser();
				try {
					Map<String, Object> map = parser.parseJSON(new StringReader(config.get("GROUPS")));
					if(map.get("root") != null) {
						List<Mappable> groups = ObjectMapper.generateMappables((ArrayList<Map>)map.get("root"));
						Iterator i = groups.iterator();
						while(i.hasNext()) {
							ParentGroupItem parent = (ParentGroupItem)i.next();
							Element item = new Element(Fields.ITEM);
							item.addChild(XmlUtils.createElement(Fields.NAME, parent.getName()));
							item.addChild(XmlUtils.createElement(Fields.SUB_TOTAL, Long.toString(parent.getSubTotal())));
							item.addChild(XmlUtils.createElement(Fields.TAX, Long.toString(parent.getTax())));
							postRoomCharge.addChild(item);
						}					
					}
				} catch(Exception e) {
					// noop
				}
			}			
			// send returns the parsed reply or throws, and a throw lands in the generic catch
			// below.
			Element returnMsg = send(config, webRezProRequest);
			
			if(returnMsg != null) {
				if(returnMsg.getTagName().equals(Fields.WEBREZPRO_RESPONSE)) {	
					// Children are checked in the order success, error, warning, and the first one
					// present decides. A webRezProResponse with none of them leaves the response
					// as constructed.
					if(XmlUtils.getElement(returnMsg, Fields.SUCCESS) != null) {
						String success = XmlUtils.getChildValue(returnMsg, Fields.SUCCESS);
						Element roomCharge = XmlUtils.getElement(returnMsg, Fields.ROOM_CHARGE);
						response.setProcessed(true);
						response.setCode("0");
						response.setMessage(success == null || success.length() <= 0 ? 
								"Approved" : success);
						// The approval code is read from the roomCharge element, and the reference
						// echoes the folio id that was posted.
						response.setApproval(XmlUtils.getChildValue(roomCharge, Fields.APPROVAL_CODE));
						response.setRefNumber(folioRef);
					} else if(XmlUtils.getElement(returnMsg, Fields.ERROR) != null) {
						response.setProcessed(false);
						response.setCode("1");
						response.setMessage("Unable to process payment (" + 
								XmlUtils.getChildValue(returnMsg, Fields.ERROR) + ")");
					} else if(XmlUtils.getElement(returnMsg, Fields.WARNING) != null) {
						response.setProcessed(false);
						response.setCode("1");
						response.setMessage("Unable to process payment (" + 
								XmlUtils.getChildValue(returnMsg, Fields.WARNING) + ")");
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
		} catch(PublicKeyMismatchException t) {
			Log.e(t);
			throw t;
		} catch(Exception t) {
			Log.e(t);
			response.setProcessed(false);
			response.setCode("1");
			// Prefixing "" turns an exception with no message into the text "null" rather than a
			// null message.
			response.setMessage("" + t.getMessage());
		}
		return response;
	}

	@Override
	public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData pd) throws PublicKeyMismatchException {
		// Authorizing posts the full room charge at once, exactly as a sale does.
		return sale(signature, config, pd);
	}


	@Override
	public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData pd) {
		PaymentCardDataResponse response = new PaymentCardDataResponse();
		response.setProcessed(false);
		response.setCode("1");
		response.setMessage("Transaction is not adjustable, void and reenter");
		return response;
	}

	@Override
	public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> config, PaymentCardData pd) throws PublicKeyMismatchException {
		PaymentCardDataResponse response = new PaymentCardDataResponse();
		try {
			validate(signature, config);
			Element webRezProRequest = new Element(Fields.WEBREZPRO_REQUEST); 
			Element getRoomInfo = new Element(Fields.GET_ROOM_INFO); 
			// pd's number holds Base64 text of client-encrypted data, which is decoded and then
			// decrypted to the room number. A null number leaves folioRef null.
			String folioRef = pd.getNumber() == null ? null : 
				decryptClientDataToString(Base64.decode(pd.getNumber().getBytes()));

			appendAuth(config, webRezProRequest);
			webRezProRequest.addChild(getRoomInfo);			
			getRoomInfo.addChild(XmlUtils.createElement(Fields.ROOM_NUMBER, folioRef));

			Element returnMsg = send(config, webRezProRequest);
			
			if(returnMsg != null) {
				if(returnMsg.getTagName().equals(Fields.WEBREZPRO_RESPONSE)) {
					if(XmlUtils.getElement(returnMsg, Fields.SUCCESS) != null) {
						String success = XmlUtils.getChildValue(returnMsg, Fields.SUCCESS);
						// Builds a map from folio id to "room: customer name", so room 101 holding
						// folio 55 gives 55 -> "101: name". When a folio id repeats, the later
						// entry replaces the earlier one.
						Vector<Element> rooms = XmlUtils.getChildElements(returnMsg, Fields.ROOM_INFO);
						Hashtable folios = new Hashtable();
						Iterator<Element> roomIterator = rooms.iterator();
						while(roomIterator.hasNext()) {
							Element roomElement = roomIterator.next();
							Vector<Element> info = XmlUtils.getChildElements(roomElement, Fields.FOLIO_INFO);
							Iterator<Element> infoIterator = info.iterator();
							while(infoIterator.hasNext()) {
								Element el = infoIterator.next();
								folios.put(XmlUtils.getChildValue(el, Fields.FOLIO_ID), 
										XmlUtils.getChildValue(roomElement, Fields.ROOM_NUMBER) + ": " +
										XmlUtils.getChildValue(el, Fields.CUSTOMER_NAME));
							}
						}
						response.setProcessed(true);
						response.setCode("0");
						response.setMessage(success == null || success.length() <= 0 ? 
								"Found" : success);
						response.setResult(folios);
					} else if(XmlUtils.getElement(returnMsg, Fields.ERROR) != null) {
						response.setProcessed(false);
						response.setCode("1");
						response.setMessage("Unable to process payment (" + 
								XmlUtils.getChildValue(returnMsg, Fields.ERROR) + ")");
					} else if(XmlUtils.getElement(returnMsg, Fields.WARNING) != null) {
						response.setProcessed(false);
						response.setCode("1");
						response.setMessage("Unable to process payment (" + 
								XmlUtils.getChildValue(returnMsg, Fields.WARNING) + ")");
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
		} catch(PublicKeyMismatchException t) {
			Log.e(t);
			throw t;
		} catch(Exception t) {
			Log.e(t);
			response.setProcessed(false);
			response.setCode("1");
			response.setMessage("" + t.getMessage());
		}
		return response;
	}

	
	@Override
	public void validate(Signature signature, Map<String, String> config) throws Exception {
		// The parent's checks run first; after them, only the URL is required, not the credential
		// keys.
		super.validate(signature, config);
		
		if(config.get("HOST_WEBREZPRO_URL") == null) {
			throw new Exception("Configuration for WEBREZPRO missing params, contact support");
		}
	}		

	/**
	 * Credentials are read from config on every request, so changing them in config takes effect
	 * on the next call.
	 */
	private void appendAuth(Map<String, String> config, Element webRezProRequest) {
		Element auth = new Element(Fields.AUTH); 
		webRezProRequest.addChild(auth);			
		auth.addChild(XmlUtils.createElement(Fields.PROPERTY_ID, config.get("HOST_WEBREZPRO_PROPERTY_ID")));
		auth.addChild(XmlUtils.createElement(Fields.USERNAME, config.get("HOST_WEBREZPRO_USERNAME")));
		auth.addChild(XmlUtils.createElement(Fields.PASSWORD, config.get("HOST_WEBREZPRO_PASSWORD")));
	}
	
	public Element send(Map<String, String> config, Element element) throws Exception  {
		// Timeouts are optional integers in config, and -1 means not set, leaving the library
		// default. A non-numeric value throws before any connection is made.
		int connectTimeout = config.get("HOST_WEBREZPRO_CONNECT_TIMEOUT") == null ? -1 : 
			Integer.parseInt(config.get("HOST_WEBREZPRO_CONNECT_TIMEOUT"));
		int readTimeout = config.get("HOST_WEBREZPRO_READ_TIMEOUT") == null ? -1 : 
			Integer.parseInt(config.get("HOST_WEBREZPRO_READ_TIMEOUT"));

		// The true argument makes this a POST, and the element is kept to be written as the body.
		ConnectionRequest netRequest = new ConnectionRequest(config.get("HOST_WEBREZPRO_URL"), true, element);
		try {
			if(connectTimeout != -1) {
				netRequest.setTimeout(connectTimeout);		
			}
			if(readTimeout != -1) {
				netRequest.setTimeout(readTimeout);				
			}
			netRequest.setContentType("application/xml");
			netRequest.setPost(true);
			// failures surface through the response code below
			netRequest.addExceptionListener((e) -> {
			});

			// Blocks the calling thread until the request has finished.
			NetworkManager.getInstance().addToQueueAndWait(netRequest);
			// getResponseCode is overridden, so 200 here means a non-empty parsed XML reply, not
			// the HTTP status.
			if (netRequest.getResponseCode() == 200) {
				return netRequest.getResponse();
			} else {
				throw new Exception(netRequest.getResponseErrorMessage());					
			}
		} catch (Exception e) {
			Log.e(e);
			// Every failure, including a result that is not 200, is rethrown with this prefix,
			// which sale and folioInfo pass on as the response message.
			throw new Exception("Unable to connect to WEBREZPRO (" + e.getMessage() + ")");			
		}
	}

	@Override
	public boolean ping() {
		// Reports the host as reachable without contacting it.
		return true;
	}	
	
	/**
	 * An inner, non-static class, so it can read the enclosing handler's debug flag while logging.
	 */
	class ConnectionRequest extends com.codename1.io.ConnectionRequest {

		byte[] responseData = null;
		Element response = null;
		String errorMsg = null;
		Element request;
		

		public ConnectionRequest(String url, boolean isPost, Element request) {
			super(url, isPost);			
			this.request = request;
		}
		
		@Override
		protected void readResponse(InputStream input) throws IOException {
			InputStreamReader stream = new InputStreamReader(input);	
			XMLParser parser = new XMLParser();
			XMLWriter writer = new XMLWriter(false);
			// Case-sensitive parsing keeps tag matching exact against the names in Fields.
			parser.setCaseSensitive(true);
			// The whole reply becomes one Element tree held in response, which send returns
			// through getResponse.
			response = parser.parse(stream);
			if(PaymentHandler.this.debug) {
				Log.p("********** START WEBREZPRO RESPONSE **********");
				Log.p(writer.toXML(response));
				Log.p("********** END WEBREZPRO RESPONSE **********");
			}
		}

		@Override
		public byte[] getResponseData() {
			return responseData;
		}

		public Element getResponse() {
			return response;
		}

		@Override
		public int getResponseCode() {
			// Returns 0 when nothing was parsed or the root is empty, so send treats that as a
			// failure.
			return response == null || response.isEmpty() ? 0 : 200;
		}

		@Override
		public String getResponseErrorMessage() {
			return errorMsg;
		}

		@Override
		protected void buildRequestBody(OutputStream os) throws IOException {
			XMLWriter writer = new XMLWriter(false);
			// The request tree is written to a string once; masking below changes only the logged
			// copy, and str is sent as is.
			String str = writer.toXML(request);
			if(PaymentHandler.this.debug) {
				// mask the password before logging the request
				String logged = str;
				String openTag = "<" + Fields.PASSWORD + ">";
				int start = logged.indexOf(openTag);
				int end = logged.indexOf("</" + Fields.PASSWORD + ">");
				if(start >= 0 && end > start) {
					// With "<password>pw1</password>", the logged text becomes
					// "<password>****</password>". Only the first such tag is masked, and end >
					// start leaves the string unchanged when the tags are missing or out of order.
					logged = logged.substring(0, start + openTag.length()) + "****" + logged.substring(end);
				}
				Log.p("********** START WEBREZPRO REQUEST **********");
				Log.p(logged);
				Log.p("********** END WEBREZPRO REQUEST **********");
			}
			os.write(str.getBytes());
			os.flush();
			os.close();
		}

	}
}
