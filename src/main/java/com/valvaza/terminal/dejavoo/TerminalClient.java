/*
 * Sends payment, batch and gift-card commands to a card terminal over HTTP and maps each XML reply
 * onto a Payment or Status. Every operation builds a Message, stamps it with the register id and
 * auth key, and passes it to send. send URL-encodes the request XML into a GET query string and
 * returns the root element parsed by the inner ConnectionRequest. Callers then branch on
 * ResultCode. On "0" they copy reference, approval, the comma-separated ExtData fields and any
 * Base64 signature into the Payment. Otherwise they store a failure code and a message built from
 * the Message and RespMSG elements.
 */
package com.valvaza.terminal.dejavoo;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Properties;
import com.codename1.io.Util;
import com.codename1.util.Base64;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.torberix.host.ProtocolException;
import com.torberix.net.Security;
import com.torberix.util.Formatter;
import com.torberix.util.Status;
import com.torberix.util.XmlUtils;
import com.valvaza.Contact;
import com.valvaza.CustomerOrder;
import com.valvaza.MainSelection;
import com.valvaza.Payment;
import com.valvaza.PaymentTerminal;
import com.valvaza.Store;
import com.valvaza.Terminal;
import com.valvaza.terminal.TerminalClientAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;

/**
 * Holds no state of its own beyond the inherited paymentTerminal, which supplies host, port,
 * timeouts, the debug flag and the REGISTER_ID and AUTH_KEY params read on every call.
 */
public class TerminalClient extends TerminalClientAdapter {
	public TerminalClient(Security.TrustedHostNames trustedHosts, PaymentTerminal connector) {
		super(trustedHosts, connector);
	}

	private String getURL(String request) {
		boolean isSpin = this.paymentTerminal.getIp().equals("spinpos.net");
		Integer port = this.paymentTerminal.getPort();

		// A missing port always means 443, so a terminal configured without a port is reached over
		// https.
		if (port == null) {
			/* Default to secure port */
			port = 443;
		}

		// Plain http is chosen only for the special host on port 80. Any other host on port 80
		// still gets https with an explicit :80.
		String protocol = ((isSpin && (port == 80)) ? "http" : "https");
		StringBuilder url = new StringBuilder()
			.append(protocol)
			.append("://")
			.append(this.paymentTerminal.getIp())
			.append(":")
			.append(port)
			.append((isSpin ? "/spin" : ""))
			.append("/cgi.html?TerminalTransaction=")
			.append(request);
		return url.toString();
	}

	/**
	 * Performs one blocking round trip and returns the parsed reply root. Every failure, including
	 * an empty reply, reaches the caller as a single Exception whose message starts with "Unable
	 * to connect to DEJAVOO".
	 */
	public Element send(Store store, Terminal terminal, Message message) throws Exception {
		String xml = message.getRequestXml();
		Element response = null;
		// The whole request XML travels URL-encoded in the query string, so the URL grows with the
		// message.
		ConnectionRequest request = new ConnectionRequest(
			this.getURL(Util.encodeUrl(xml))
		);

		try {
			if (this.paymentTerminal.getConnectTimeout() != null) {
				request.setTimeout(this.paymentTerminal.getConnectTimeout());
			}

			if (this.paymentTerminal.getReadTimeout() != null) {
				request.setReadTimeout(this.paymentTerminal.getReadTimeout());
			}

			if (this.paymentTerminal.isDebug()) {
				Log.p("********** START DEJAVOO REQUEST **********");
				Log.p(xml);
				Log.p("********** END DEJAVOO REQUEST **********");
			}

			// Errors reported to this listener are ignored here. A failed request surfaces only
			// through the response-code check below, because an unparsed reply yields code 0.
			request.addExceptionListener((evt) -> {
				/* do nothing */
			});
			// GET matches the URL-borne payload; no request body is written.
			request.setPost(false);

			if (!this.paymentTerminal.getIp().equals("spinpos.net")) {
				request.setInsecure(true);
			}

			// Blocks the calling thread until readResponse has run or the request has failed.
			NetworkManager.getInstance().addToQueueAndWait(request);

			// getResponseCode is overridden to mean "a non-empty XML root was parsed". Any network
			// or parse failure therefore lands here as code 0.
			if (request.getResponseCode() != 200) {
				String errorMsg = (
					request.getResponseErrorMessage() == null || request.getResponseErrorMessage().isEmpty()
					? ""
					: " (" + request.getResponseErrorMessage() + ")"
				);

				throw new Exception("Error Code: " + request.getResponseCode() + errorMsg);
			}

			response = request.getResponse();
		} catch (Exception ex) {
			Log.e(ex);
			// This also catches the exception thrown just above. An empty reply reaches the caller
			// as "Unable to connect to DEJAVOO (Error Code: 0)".
			throw new Exception("Unable to connect to DEJAVOO (" + ex.getMessage() + ")");
		}

		return response;
	}

	
	/**
	 * Parses the ExtData payload, a comma-separated list of key=value pairs, by turning each pair
	 * into a line that Properties.load understands. For example, "CardType=VISA,AcntLast4=1234"
	 * yields CardType=VISA and AcntLast4=1234.
	 */
	private Properties getProperties(String data) throws IOException {
		Properties props = new Properties();

		// Every comma becomes a line break, so a value that itself contains a comma is split into
		// two entries.
		data = data.replace(',', '\n');
		props.load(new ByteArrayInputStream(data.getBytes("UTF-8")));

		return props;
	}

	@Override
	public boolean ping(Store store, Terminal terminal) throws Exception {
		return true;
	}

	@Override
	public boolean startSession(Store store, Terminal terminal) throws Exception {
		return true;
	}

	@Override
	public boolean endSession(Store store, Terminal terminal) throws Exception {
		return true;
	}

	@Override
	public boolean openBatch(Store store, Terminal terminal) throws Exception {
		return true;
	}

	@Override
	public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> openTickets) throws Exception {
		Status status = new Status();
		Message request = new Message(new Settlement());
		Element root = null;
		String resultCode = null;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("TransType", "Settle");
		request.setString("Param", "Close");

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		// The reply must contain ResultCode, since equals is called on the value directly.
		if (!resultCode.equals("0")) {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			// A non-zero result counts as an error only when RespMSG is present and is not "Batch
			// Already Settled". A non-zero result with no RespMSG leaves the Status without an
			// error.
			if ((responseMsg != null) && (!responseMsg.equals("Batch Already Settled"))) {
				status.setError(true);
				status.setMessage(
					XmlUtils.getValue(root, "Message")
					+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
				);
			}
		}

		return status;
	}

	@Override
	public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> openTickets) throws Exception {
		Status status = new Status();
		Message request = new Message(new Settlement());
		Element root = null;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("TransType", "Settle");
		request.setString("Param", "Force");

		root = this.send(store, terminal, request);
		String resultCode = XmlUtils.getValue(root, "ResultCode");

		if (!resultCode.equals("0")) {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			status.setError(true);
			status.setMessage(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);
		}

		return status;
	}

	/**
	 * Maps the ExtData CardType text to the numeric card type stored on Payment. The input is
	 * upper-cased first, so "Visa" and "VISA" both give 3; any unlisted name gives 1.
	 */
	private int getCardType(String type) {
		switch (type.toUpperCase()) {
			case "AMEX":
				return 2;

			case "VISA":
				return 3;

			case "MASTERCARD":
				return 4;

			case "DISCOVER":
				return 5;

			case "DINERSCLUB":
				return 6;

			case "JCB":
				return 8;

			case "ENROUTE":
			case "EBT":
			case "Debit":
				return 1;
		}

		return 1;
	}

	/**
	 * Maps ExtData EntryType to a card entry mode with a case-sensitive match. "CHIP Contactless"
	 * and "Contactless" both give 3, and any unknown text falls back to 1, the same as Manual.
	 */
	private int getCardEntryMode(String mode) {
		switch (mode) {
			case "Swipe":
				return 0;

			case "CHIP":
				return 2;

			case "CHIP Contactless":
			case "Contactless":
				return 3;

			case "Manual":
				return 1;
		}

		return 1;
	}

	private int getCardEntType(String type) {
		switch (type) {
			case "Swipe":
				return 0;

			case "Manual":
				return 1;

			case "Contactless":
				return 3;
		}

		return 1;
	}

	@Override
	public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
		Message request = new Message(new Transaction());
		Element root = null;
		String resultCode = null;
		String extData = null;
		String sign = null;
		boolean success = false;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("PaymentType", this.getPaymentType(payment.getType()));
		/* Gift cards are redeemed rather than sold */
		request.setString("TransType", ((payment.getType() == 4) ? "Redeem" : "Sale"));
		// Amount covers total plus change, with gratuity and tip sent separately. For example,
		// total 1000, change 0, gratuity 100 and tip 50 send Amount from 1000 and Tip from 150.
		request.setString("Amount", Formatter.formatAmount((payment.getTotal() + payment.getChange()), false));

		if ((payment.getGratuity() + payment.getTip()) != 0) {
			request.setString("Tip", Formatter.formatAmount((payment.getGratuity() + payment.getTip()), false));
		}

		request.setString("RefId", payment.getRemoteId());
		request.setString("Frequency", "OneTime");

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		// Reference and approval come from PNRef and AuthCode. ExtData then fills in card number,
		// type, name, balance and the approved amount, and Sign supplies the signature image.
		if (resultCode.equals("0")) {
			extData = XmlUtils.getValue(root, "ExtData");
			sign = XmlUtils.getValue(root, "Sign");

			payment.setResponseCode("0");
			payment.setReferenceNumber(XmlUtils.getValue(root, "PNRef"));
			payment.setApproval(XmlUtils.getValue(root, "AuthCode"));

			this.processExtData(store, payment, extData);
			this.processSign(payment, sign);
			success = true;
		} else {
			// The failure text is the Message element, plus a blank line and the URL-decoded
			// RespMSG when one is present. The response code is always "1" here.
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			payment.setResponseCode("1");
			payment.setResponseMsg(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);
		}
		return success;
	}

	@Override
	public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
		Message request = new Message(new Transaction());
		Element root = null;
		String resultCode = null;
		String extData = null;
		String sign = null;
		boolean success = false;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("PaymentType", this.getPaymentType(payment.getType()));
		request.setString("TransType", "Auth");
		request.setString("Amount", Formatter.formatAmount((payment.getTotal() + payment.getChange()), false));

		if ((payment.getGratuity() + payment.getTip()) != 0) {
			request.setString("Tip", Formatter.formatAmount((payment.getGratuity() + payment.getTip()), false));
		}

		/* Authorizations are referenced by the remote id prefixed with 'A' */
		request.setString("RefId", "A" + payment.getRemoteId());
		request.setString("Frequency", "OneTime");

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		if (resultCode.equals("0")) {
			extData = XmlUtils.getValue(root, "ExtData");
			sign = XmlUtils.getValue(root, "Sign");

			payment.setResponseCode("0");
			payment.setReferenceNumber(XmlUtils.getValue(root, "PNRef"));
			payment.setApproval(XmlUtils.getValue(root, "AuthCode"));

			this.processExtData(store, payment, extData);
			this.processSign(payment, sign);
			success = true;
		} else {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			payment.setResponseCode("1");
			payment.setResponseMsg(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);
		}
		return success;
	}

	@Override
	public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
		Message request = new Message(new Transaction());
		Element root = null;
		String resultCode = null;
		String extData = null;
		String sign = null;
		boolean success = false;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("PaymentType", this.getPaymentType(payment.getType()));
		request.setString("TransType", "Return");
		request.setString("Amount", Formatter.formatAmount((payment.getTotal() + payment.getChange()), false));

		if ((payment.getGratuity() + payment.getTip()) != 0) {
			request.setString("Tip", Formatter.formatAmount((payment.getGratuity() + payment.getTip()), false));
		}

		request.setString("RefId", payment.getRemoteId());
		request.setString("Frequency", "OneTime");

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		if (resultCode.equals("0")) {
			extData = XmlUtils.getValue(root, "ExtData");
			sign = XmlUtils.getValue(root, "Sign");

			payment.setResponseCode("0");
			payment.setReferenceNumber(XmlUtils.getValue(root, "PNRef"));
			payment.setApproval(XmlUtils.getValue(root, "AuthCode"));

			this.processExtData(store, payment, extData);
			this.processSign(payment, sign);
			success = true;
		} else {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			payment.setResponseCode("1");
			payment.setResponseMsg(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);
		}
		return success;
	}

	@Override
	public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
		Message request = new Message(new Transaction());
		Element root = null;
		String resultCode = null;
		String extData = null;
		String sign = null;
		boolean success = false;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("PaymentType", this.getPaymentType(payment.getType()));
		request.setString("TransType", "Capture");

		request.setString("Amount", Formatter.formatAmount((payment.getTotal() + payment.getChange()), false));

		if ((payment.getGratuity() + payment.getTip()) != 0) {
			request.setString("Tip", Formatter.formatAmount((payment.getGratuity() + payment.getTip()), false));
		}

		request.setString("RefId", payment.getRemoteId());
		request.setString("Frequency", "OneTime");

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		if (resultCode.equals("0")) {
			extData = XmlUtils.getValue(root, "ExtData");
			sign = XmlUtils.getValue(root, "Sign");

			payment.setResponseCode("0");
			payment.setReferenceNumber(XmlUtils.getValue(root, "PNRef"));
			payment.setApproval(XmlUtils.getValue(root, "AuthCode"));

			this.processExtData(store, payment, extData);
			this.processSign(payment, sign);
			success = true;
		} else {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			payment.setResponseCode("1");
			payment.setResponseMsg(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);
		}
		return success;
	}

	@Override
	public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
		Message request = new Message(new Transaction());
		Element root = null;
		String resultCode = null;
		boolean success = false;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("PaymentType", this.getPaymentType(payment.getType()));
		request.setString("TransType", "Void");
		request.setString("Amount", Formatter.formatAmount((payment.getTotal() + payment.getChange()), false));

		/* Authorizations are referenced by the remote id prefixed with 'A' */
		request.setString("RefId", ((payment.getType() == 10) ? "A" : "") + payment.getRemoteId());

		request.setString("Frequency", "OneTime");

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		if (resultCode.equals("0")) {
			payment.setResponseCode("0");
			success = true;
		} else {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			// Unlike the other operations, a failed void stores the terminal's own ResultCode
			// rather than "1".
			payment.setResponseCode(resultCode);
			payment.setResponseMsg(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);
		}

		return success;
	}

	@Override
	public boolean supportsAdjust(Store store, Terminal terminal) {
		return false;
	}

	@Override
	public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
		Message request = null;
		Element root = null;
		String resultCode = null;
		String extData = null;
		boolean success = true;

		// Type 10 is the authorization type, matching the "A" RefId prefix used by authorize.
		if (payment.getType() == 10) {
			/*send post authorize request*/
			request = new Message(new Transaction());
			this.setRegisterIdandAuthKey(request, terminal);
			request.setString("PaymentType", this.getPaymentType(payment.getType()));
			request.setString("TransType", "Capture");
			// For example, subTotal 1000, surcharge 30, change 0, gratuity 100 and tip 50 capture
			// 1180, with Tip formatted from 150.
			request.setString("Amount", Formatter.formatAmount(subTotal + surcharge + change + gratuity + tip, false));

			if ((gratuity + tip) != 0) {
				request.setString("Tip", Formatter.formatAmount(gratuity + tip, false));
			}

			request.setString("AuthCode", payment.getApproval());

			/* Authorizations are referenced by the remote id prefixed with 'A' */
			request.setString("RefId", "A" + payment.getRemoteId());
		} else {
			/*sale*/
			request = new Message(new TipAdjust());
			this.setRegisterIdandAuthKey(request, terminal);
			request.setString("TransType", "TipAdjust");
			request.setString("RefId", payment.getRemoteId());
			// The base amount comes from the payment's current fields, not the subTotal, surcharge
			// and change arguments. Only the tip comes from the arguments, and Tip is sent even
			// when it is zero.
			request.setString("Amount", Formatter.formatAmount(payment.getSubTotal() + payment.getSurcharge() + payment.getChange(), false));
			request.setString("Tip", Formatter.formatAmount(gratuity + tip, false));
		}

		// These three fields are added to both request kinds. AcntLast4 is the card number already
		// stored on the payment.
		request.setString("InvNum", "");
		request.setString("Frequency", "OneTime");
		request.setString("AcntLast4", payment.getNumber());

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		if (resultCode.equals("0")) {
			extData = XmlUtils.getValue(root, "ExtData");

			payment.setResponseCode("0");

			// Success without ExtData leaves the payment's number, card type and amounts
			// unchanged.
			if (extData != null) {
				Properties props = this.getProperties(extData);
				String totalAmt = props.getProperty("TotalAmt");

				payment.setNumber(props.getProperty("AcntLast4"));
				payment.setCardType(this.getCardType(props.getProperty("CardType")));

				if ((totalAmt != null) && (!totalAmt.isEmpty())) {
					long amt = Formatter.parseAmount(totalAmt.startsWith("$") ? totalAmt.substring(1) : totalAmt);

					// The new breakdown is stored before applyApprovedAmount, so the approved
					// total is applied against the adjusted values.
					payment.setSubTotal(subTotal);
					payment.setSurcharge(surcharge);
					payment.setChange(change);
					payment.setGratuity(gratuity);
					payment.setTip(tip);
					Payment.applyApprovedAmount(store, payment, amt);
				}
			}
		} else {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			payment.setResponseCode("1");
			payment.setResponseMsg(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);

			success = false;
		}
		return success;
	}

	@Override
	public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
		return false;
	}

	@Override
	public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
		Message request = new Message(new Transaction());
		Element root = null;
		String resultCode = null;
		String extData = null;
		String sign = null;
		boolean success = false;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("PaymentType", this.getPaymentType(payment.getType()));
		request.setString("TransType", "Activate");
		request.setString("Amount", Formatter.formatAmount(payment.getTotal(), false));

		if ((payment.getGratuity() + payment.getTip()) != 0) {
			request.setString("Tip", Formatter.formatAmount((payment.getGratuity() + payment.getTip()), false));
		}

		request.setString("RefId", payment.getRemoteId());
		request.setString("Frequency", "OneTime");

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		if (resultCode.equals("0")) {
			extData = XmlUtils.getValue(root, "ExtData");
			sign = XmlUtils.getValue(root, "Sign");

			payment.setResponseCode("0");
			payment.setReferenceNumber(XmlUtils.getValue(root, "PNRef"));
			payment.setApproval(XmlUtils.getValue(root, "AuthCode"));

			this.processExtData(store, payment, extData);
			this.processSign(payment, sign);
			success = true;
		} else {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			payment.setResponseCode("1");
			payment.setResponseMsg(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);
		}
		return success;
	}

	@Override
	public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
		return false;
	}

	@Override
	public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
		Message request = new Message(new Transaction());
		Element root = null;
		String resultCode = null;
		String extData = null;
		String sign = null;
		boolean success = false;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("PaymentType", this.getPaymentType(payment.getType()));
		request.setString("TransType", "Reload");
		request.setString("Amount", Formatter.formatAmount(payment.getTotal(), false));

		if ((payment.getGratuity() + payment.getTip()) != 0) {
			request.setString("Tip", Formatter.formatAmount((payment.getGratuity() + payment.getTip()), false));
		}

		request.setString("RefId", payment.getRemoteId());
		request.setString("Frequency", "OneTime");

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		if (resultCode.equals("0")) {
			extData = XmlUtils.getValue(root, "ExtData");
			sign = XmlUtils.getValue(root, "Sign");

			payment.setResponseCode("0");
			payment.setReferenceNumber(XmlUtils.getValue(root, "PNRef"));
			payment.setApproval(XmlUtils.getValue(root, "AuthCode"));

			this.processExtData(store, payment, extData);
			this.processSign(payment, sign);
			success = true;
		} else {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			payment.setResponseCode("1");
			payment.setResponseMsg(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);
		}
		return success;
	}

	@Override
	public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
		Message request = new Message(new Transaction());
		Element root = null;
		String resultCode = null;
		String extData = null;
		boolean success = false;

		this.setRegisterIdandAuthKey(request, terminal);
		request.setString("PaymentType", this.getPaymentType(payment.getType()));
		request.setString("TransType", "Inquire");
		request.setString("Amount", Formatter.formatAmount(payment.getTotal(), false));
		request.setString("RefId", payment.getRemoteId());
		request.setString("Frequency", "OneTime");

		root = this.send(store, terminal, request);
		resultCode = XmlUtils.getValue(root, "ResultCode");

		if (resultCode.equals("0")) {
			extData = XmlUtils.getValue(root, "ExtData");

			payment.setResponseCode("0");
			payment.setReferenceNumber(XmlUtils.getValue(root, "PNRef"));
			payment.setApproval(XmlUtils.getValue(root, "AuthCode"));

			this.processExtData(store, payment, extData);
			success = true;
		} else {
			String responseMsg = XmlUtils.getValue(root, "RespMSG");

			payment.setResponseCode("1");
			payment.setResponseMsg(
				XmlUtils.getValue(root, "Message")
				+ ((responseMsg == null || responseMsg.isEmpty()) ? "" : "\n\n" + Util.decode(responseMsg, "UTF-8", false))
			);
		}
		return success;
	}

	@Override
	public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder) throws Exception {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public boolean displayBitmap(Store store, Terminal terminal, String text, byte[] data) throws Exception {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public boolean displayReset(Store store, Terminal terminal) throws Exception {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
		throw new RuntimeException("Not supported yet.");
	}

	private void processCardData(Payment payment, String data) throws IOException {
		if (data != null) {
			this.getProperties(data);
		}
	}

	/**
	 * Copies card details from ExtData into the payment, and does nothing when data is null. Each
	 * field except AcntLast4 is set only when present and non-empty.
	 */
	private void processExtData(Store store, Payment payment, String data) throws IOException {
		if (data != null) {
			Properties props = this.getProperties(data);
			String cardType = props.getProperty("CardType");
			String name = props.getProperty("Name");
			String totalAmt = props.getProperty("TotalAmt");
			String balance = props.getProperty("Balance");
			String entryType = props.getProperty("EntryType");

			// Set unconditionally, so a reply without AcntLast4 clears the stored number to null.
			payment.setNumber(props.getProperty("AcntLast4"));
			if (entryType != null) {
				payment.setCardEntryMode(this.getCardEntryMode(entryType));
			}

			if ((cardType != null) && (!cardType.isEmpty())) {
				payment.setCardType(this.getCardType(cardType));
			}

			if ((name != null) && (!name.isEmpty())) {
				payment.setName(Util.decode(name, "UTF-8", false));
			}

			if ((balance != null) && (!balance.isEmpty())) {
				// A leading dollar sign is stripped before parsing, so "$12.34" and "12.34" reach
				// Formatter.parseAmount as the same text.
				payment.setBalance(Formatter.parseAmount((balance.startsWith("$") ? balance.substring(1) : balance)));
			}

			if ((totalAmt != null) && (!totalAmt.isEmpty())) {
				long amt = Formatter.parseAmount((totalAmt.startsWith("$") ? totalAmt.substring(1) : totalAmt));

				// The terminal's TotalAmt is applied through Payment.applyApprovedAmount, which
				// may differ from what was requested.
				Payment.applyApprovedAmount(store, payment, amt);
			}
		}
	}

	/**
	 * Stores the Base64 Sign payload as the captured signature and labels it image/bmp. A null
	 * payload leaves the payment untouched.
	 */
	private void processSign(Payment payment, String data) throws IOException {
		if (data != null) {
			byte[] bytes = Base64.decode(data.getBytes());

			payment.setCaptured(bytes);
			payment.setMimeType("image/bmp");
		}
	}

	/**
	 * Every request must pass through here. RegisterId comes from the REGISTER_ID param when it is
	 * non-empty, otherwise from the terminal's numeric id; AuthKey is always the AUTH_KEY param.
	 */
	private void setRegisterIdandAuthKey(Message request, Terminal terminal) throws ProtocolException {
		if (this.paymentTerminal.getParam("REGISTER_ID") != null && !this.paymentTerminal.getParam("REGISTER_ID").isEmpty()) {
			request.setString("RegisterId", this.paymentTerminal.getParam("REGISTER_ID"));
		} else {
			request.setString("RegisterId", Long.toString(terminal.getId()));
		}
		request.setString("AuthKey", this.paymentTerminal.getParam("AUTH_KEY"));
	}

	/**
	 * Maps the payment's numeric type to the terminal's PaymentType text. Type 10 shares "Credit"
	 * with type 2, and any other type yields null, which callers pass straight to setString.
	 */
	private String getPaymentType(int paymentType) {
		switch (paymentType) {
			case 3:
				return "Debit";

			case 2:
			case 10:
				return "Credit";

			case 4:
				return "Gift";

			case 6:
				return "Check";

			default:
				break;
		}
		return null;
	}


	/**
	 * Replaces the default response handling: the body is parsed as XML into response, and the
	 * response code is derived from whether parsing produced anything.
	 */
	class ConnectionRequest extends com.codename1.io.ConnectionRequest {
		Element request = null;
		/**
		 * readResponse never fills this, so getResponseData returns null and the raw bytes are not
		 * kept.
		 */
		byte[] responseData = null;
		/**
		 * The parsed reply root, read by send through getResponse after the queue call returns.
		 */
		Element response = null;
		String errorMsg = null;

		public ConnectionRequest(String url) {
			super(url);
		}

		@Override
		protected void readResponse(InputStream input) throws IOException {
			InputStreamReader reader = new InputStreamReader(input);
			XMLParser parser = new XMLParser();
			XMLWriter writer = new XMLWriter(false);

			// Element names are matched case-sensitively, so XmlUtils lookups must use the exact
			// names, such as ResultCode and RespMSG.
			parser.setCaseSensitive(true);

			this.response = parser.parse(reader);

			// Logging runs only after the parse has succeeded. Any exception while rendering the
			// XML is logged and swallowed, so debug output cannot discard a good reply.
			if (TerminalClient.this.paymentTerminal.isDebug()) {
				try {
					Log.p("********** START DEJAVOO RESPONSE **********");
					Log.p(writer.toXML(this.response));
					Log.p("********** END DEJAVOO RESPONSE **********");
				} catch (Exception ex) {
					Log.e(ex);
				}
			}
		}

		@Override
		public byte[] getResponseData() {
			return this.responseData;
		}

		public Element getResponse() {
			return this.response;
		}

		@Override
		public int getResponseCode() {
			// Reports 200 only for a non-null, non-empty parsed root and 0 otherwise, whatever the
			// actual HTTP status was.
			return (this.response == null || this.response.isEmpty() ? 0 : 200);
		}

		@Override
		public String getResponseErrorMessage() {
			return this.errorMsg;
		}
	}
}
