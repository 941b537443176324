/*
 * Polls an online ordering service for new tickets using XML over HTTP POST, turns each due ticket
 * into a local customer order, and confirms it back to the service. getNewOrders builds a request
 * carrying the store's credentials and passes it to send, which queues a ConnectionRequest and
 * blocks until it finishes. A ticket whose requested time falls before now plus a configured lead
 * time goes to processTicket. processTicket locks on the ticket's remote id, rebuilds the
 * customer, items, discount and delivery charge, and reconciles subtotal, tax and total against
 * the ticket. It then writes the order and an optional payment, prints it, and calls confirmOrder;
 * errors are logged rather than thrown to the poller.
 */
package com.valvaza.touchscreen.menudrive;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.util.regex.StringReader;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.torberix.util.Formatter;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.XmlUtils;
import com.selnoto.one.SelnotoOne;
import com.valvaza.CustomerOrderTax;
import com.valvaza.MainSelection;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Customer;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.CustomerOrderDiscount;
import com.valvaza.touchscreen.DeliveryChargeSelection;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.OrderBackupManager;
import com.valvaza.touchscreen.OrderManager;
import com.valvaza.touchscreen.Payment;
import com.valvaza.touchscreen.Preparation;
import com.valvaza.touchscreen.Recipe;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class MenuDrive {

	/**
	 * Request whose POST body is the XML form of the given element and whose reply body is parsed
	 * into an Element; its response code reflects whether that parse produced content, not the
	 * HTTP status.
	 */
	public static class ConnectionRequest extends com.codename1.io.ConnectionRequest {

		Element request = null;
		byte[] responseData = null;
		Element response = null;
		String errorMsg = null;
		boolean debug = false;

		/**
		 * The element becomes the request body and f turns on logging of the XML sent and
		 * received; send passes true as the second argument.
		 */
		public ConnectionRequest(String url, boolean fail, Element e, boolean f) {
			super(url, fail);
			request = e;
			debug = f;
		}

		/**
		 * Parses case-sensitively so the exact tag-name checks on "GetNewOrdersResponse" and
		 * "ConfirmOrderResponse" in the callers can match.
		 */
		@Override
		protected void readResponse(InputStream data) throws IOException 
		{
			InputStreamReader isr = new InputStreamReader(data);
			XMLParser parser = new XMLParser();
			XMLWriter writer = new XMLWriter(false);
			
			parser.setCaseSensitive(true);
			response = parser.parse(isr);

			if (debug) {
				Log.p("********** START MENUDRIVE REQUEST **********");
				Log.p(writer.toXML(response));
				Log.p("********** END MENUDRIVE REQUEST **********");
			}
		}

		public byte[] getResponseData() {
			return responseData;
		}

		public Element getResponse() {
			return response;
		}

		/**
		 * Reports 200 only when a non-empty element was parsed and 0 otherwise, so send's check
		 * against 200 tests for a usable XML reply.
		 */
		@Override
		public int getResponseCode() {
			if ((response == null) || response.isEmpty())
				return 0;
			return 200;
		}

		@Override
		public String getResponseErrorMessage() {
			return errorMsg;
		}

		/**
		 * Serializes the request element and writes it as the whole body; getBytes with no
		 * argument uses the platform default charset.
		 */
		@Override
		protected void buildRequestBody(OutputStream os) throws IOException 
		{
			XMLWriter writer = new XMLWriter(false);
			String outstr;
			
			outstr = writer.toXML(request);
			
			if (debug) {
				Log.p("********** START MENUDRIVE REQUEST **********");
				Log.p(outstr);
				Log.p("********** END MENUDRIVE REQUEST **********");
			}
						
			byte[] bbuf = outstr.getBytes();
			
			os.write(bbuf);
			os.flush();
			os.close();
		}
	}

	/**
	 * Failures anywhere in the poll, including a rejected ResultCode, are logged by the catch at
	 * the end, so the method simply returns and the next poll starts fresh.
	 */
	public static void getNewOrders(Store store)
	{
		int ahead, deliveryAhead;

		try
		{
			Element getNewOrders= new Element("GetNewOrders");

			Element api = new Element("API");
			getNewOrders.addChild(api);

			api.addChild(XmlUtils.createElement("LoginID", store.getParam("MENU_DRIVE_LOGIN_ID")));
			api.addChild(XmlUtils.createElement("TransactionKey", store.getParam("MENU_DRIVE_TRANSACTION_KEY")));
			api.addChild(XmlUtils.createElement("Version", store.getParam("MENU_DRIVE_VERSION")));

			getNewOrders.addChild(XmlUtils.createElement("LocationID", store.getParam("MENU_DRIVE_LOCATION_ID")));

			Element getNewOrdersResponse = null;

			getNewOrdersResponse = send(store, getNewOrders);
			
			if (getNewOrdersResponse == null)
				throw new Exception("getNewOrders: No repsonse.");

			if (! getNewOrdersResponse.getTagName().equals("GetNewOrdersResponse"))
				throw new Exception("getNewOrders: Wrong repsonse: " + getNewOrdersResponse.getTagName());

			// A ResultCode other than "0", or a reply with no Tickets element, is turned into an
			// exception carrying the service's Message text.
			String resultCode = XmlUtils.getChildValue(getNewOrdersResponse, "ResultCode");

			if (resultCode == null)
				throw new Exception("getNewOrders: No resultCode.");
			else if (! resultCode.equals("0") || XmlUtils.getChildElement(getNewOrdersResponse, "Tickets") == null)
				throw new Exception(XmlUtils.getChildValue(getNewOrdersResponse, "Message"));

			Vector<Element> tickets = 
				XmlUtils.getChildElements(
					XmlUtils.getChildElement(getNewOrdersResponse, "Tickets"), "ticket");

			// requested_timestamp must follow this pattern; a parse failure jumps to the outer
			// catch, and the remaining tickets in this poll are then not looked at.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Lead times in minutes; a missing or non-numeric parameter makes parseInt throw,
			// which ends the poll before any ticket is handled.
			ahead = Integer.parseInt(
					store.getParam("MENU_DRIVE_LOAD_AHEAD_MINUTES"));

			deliveryAhead = Integer.parseInt(
					store.getParam("MENU_DRIVE_DELIVERY_LOAD_AHEAD_MINUTES"));

			for(Enumeration<Element> e = tickets.elements(); e.hasMoreElements(); )
			{
				Element ticket = e.nextElement();
				String requestedTime = XmlUtils.getChildValue(ticket, "requested_timestamp"); 
				Calendar now = Calendar.getInstance();

				// Example: with deliveryAhead set to 45, a DELIVERY ticket requested for 18:30 is
				// taken on the first poll after 17:45; a ticket not yet due is skipped and is seen
				// again on a later poll.
				if (XmlUtils.getChildValue(ticket, "type").equals("DELIVERY"))
					now.add(Calendar.MINUTE, deliveryAhead);
				else
					now.add(Calendar.MINUTE, ahead);

				if (sdf.parse(requestedTime).getTime() < now.getTime().getTime())
					processTicket(store, ticket);
			}
		}
		catch (Exception oE)
		{
			Log.e(oE);
		}
	}

	/**
	 * Returns the first terminal whose network name contains ONLINE_ORDERS_HOST as a substring, or
	 * null; oRet is reset after each miss so an exhausted loop yields null.
	 */
	private static Terminal getOnlineOrderTerminal(Store store)
	{
		String hostname = store.getParam("ONLINE_ORDERS_HOST");
		Terminal oRet = null;

		for (Enumeration<com.valvaza.Terminal> eNum = store.getTerminals();
			 eNum.hasMoreElements();)
		{
			oRet = (Terminal) eNum.nextElement();
			if (oRet.getNetworkName().contains(hostname))
				break;
			oRet = null;
		}

		return(oRet);
	}

	private static void processTicket(
			Store store,
			Element ticket) throws Exception
	{
		OrderBackupManager backup;
		CustomerOrder order = null;
		Customer customer = null;
		String pkStr;
		OrderManager orderMgr = Manager.getOrderManager();
		User server = (User)store.getOnlineOrderUser();
		Terminal term = getOnlineOrderTerminal(store);
		String orderID = XmlUtils.getChildValue(ticket, "order_id");
		Element delivery;
		Element customerElement = XmlUtils.getElement(ticket, "customer");

		// Without a user, terminal, order id or customer element the ticket is dropped silently,
		// with no log entry and no confirmation.
		if (server == null || term == null ||
			orderID == null || customerElement == null)
			return;

		// Example: order_id "1234" gives "MD1234", which serves as both the order's remote id and
		// the lock key; getOrder on that key is how a repeated ticket is recognized.
		pkStr = "MD" + orderID;

		ObjectSafe lock = orderMgr.getOrderSafe();
		/* Lock the order so the same ticket is not processed twice at once */
		lock.lockWriteLock(pkStr);
		try
		{
			order = (CustomerOrder) orderMgr.getOrder(pkStr);

			// An order already built for this ticket is not rebuilt; only the confirmation is sent
			// again.
			if (order != null)
				confirmOrder(store, orderID);
			else
			{
				// backup holds the new order while it is assembled and is released in the finally
				// below whether or not the build succeeds.
				backup = new OrderBackupManager();
				try
				{
					order = orderMgr.newOrder();
					order.setServer(server);
					order.setRemoteId(pkStr);
					order.setTerminal(term);
					backup.setOrder(order);
					order.setSeats(0);
					order.setLastUpdated();


					String companyName;
					String line2;

					// delivery is assigned inside this condition and reused below for line2 and
					// the address fields; it stays null for tickets without a delivery_address.
					if ((delivery = XmlUtils.getElement(ticket, "delivery_address")) == null)
						companyName = null;
					else
						companyName = XmlUtils.getChildValue(delivery, "company_name");

					line2 = delivery == null ? null : XmlUtils.getChildValue(delivery, "line2");

					Vector<Element> items = XmlUtils.getChildElements(
							XmlUtils.getChildElement(ticket, "items"), "item");

					// PICKUP and CURBSIDE share one type code; an unlisted type leaves the order
					// type as newOrder set it.
					switch (XmlUtils.getChildValue(ticket, "type")) {
						case "TAKEOUT":
							order.setType(-100);
							break;
						case "PICKUP":
						case "CURBSIDE":
							order.setType(-104);
							break;
						case "DINEIN":
							order.setType(-105);
							break;
						case "DELIVERY":
							order.setType(-101);
							break;
						default:
							break;
					}

					// Looks up one existing customer by email through the REST server,
					// authenticating with the store id and the device id.
					int connectTimeout = Configuration.getSocketConnectTimeout();
					int readTimeout = Configuration.getSocketReadTimeout();
					String email = XmlUtils.getChildValue(customerElement, "email");
					FetchResult result = FetchResult.fetchAsString(Rest
							.get(RestClient.getServerUrl(store) + "/customer" + "?limit=1&offset=0&filter=" +
									"email" + "&search=" + (email == null ? null : Util.encodeUrl(email)))
							.timeout(connectTimeout)
							.readTimeout(readTimeout)
							.basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
							.jsonContent(), connectTimeout, readTimeout);

					if (result.getStatus().isSuccess()) {
						Map<String, Object> customerResultMap = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
						ArrayList<CustomerOrder> customerResult = new ArrayList<>();

						// Each row under "root" is mapped to a Customer, so the last row wins;
						// with limit=1 at most one row is requested.
						if (customerResultMap.get("root") != null) {
							MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
							ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) customerResultMap.get("root");

							for (Map<String, Object> row : data) {
								customer = mfa.create(Customer.class, row);
							}
						}
					}

					if (null == customer) {
						customer = new Customer();
					}

					// A non-empty company name replaces the customer name, and the order name
					// below is copied from the customer name either way.
					if (companyName != null && companyName.length() > 0)
						customer.setName(companyName);

					customer.setFirstName(XmlUtils.getChildValue(customerElement, "firstname"));
					customer.setLastName(XmlUtils.getChildValue(customerElement, "lastname"));

					/* If order is in a company, set order name to company name */
					order.setName(customer.getName());

					customer.setEmailAddress(XmlUtils.getChildValue(customerElement, "email"));
					customer.setHomeNumber(XmlUtils.getChildValue(customerElement, "phone"));
					if (delivery != null) {
						customer.setAddress(XmlUtils.getChildValue(delivery, "line1"));

						// line2 is appended only when both lines are non-empty; for example, "12
						// Main St" and "Apt 4" become "12 Main St Apt 4".
						if (customer.getAddress() != null && customer.getAddress().length() > 0 &&
								(line2 != null && line2.length() > 0))
							customer.setAddress(customer.getAddress() + " " +
									XmlUtils.getChildValue(delivery, "line2"));

						customer.setCity(XmlUtils.getChildValue(delivery, "city"));
						customer.setState(XmlUtils.getChildValue(delivery, "state"));
						customer.setPostalCode(XmlUtils.getChildValue(delivery, "zip"));
						customer.setMessage(store, XmlUtils.getChildValue(delivery, "comments"));
					}

					order.setCustomer(customer);

					// Each ticket item becomes one MainSelection; any unresolved item or modifier
					// throws, and nothing from the ticket is written or confirmed.
					for (Iterator<Element> itemItr = items.iterator(); itemItr.hasNext();) {
						long price, multiplier;
						Recipe recipe;
						com.valvaza.touchscreen.MainSelection orderItem;
						String guid;
						Element item = itemItr.next();
						String system_id = item.getAttribute("pos_id");
						String name = XmlUtils.getChildValue(item, "name");
						String comments = XmlUtils.getChildValue(item, "comments");
						Vector<Element> modifiers = XmlUtils.getChildElements(
								XmlUtils.getChildElement(item, "modifiers"), "modifier");

						// pos_id is tried first as a numeric id; a non-numeric value makes
						// parseLong throw, otherwise the item name is the fallback lookup.
						if (system_id != null && system_id.length() > 0) {
							recipe = (Recipe) store.getRecipe(Long.parseLong(system_id));
						} else {
							recipe = null;
						}

						if (recipe == null) {
							recipe = (Recipe) store.getRecipe(name);
						}

						if (recipe == null)
							throw new Exception("Item not found: " + item.toString());

						Menu menu = (Menu) store.getMenuByRecipe(recipe);

						orderItem = new com.valvaza.touchscreen.MainSelection(order);
						orderItem.getSerializer(store);
						orderItem.setRecipe(recipe);
						// Builds a remote id from the current time and counts upward until no
						// selection in the order has it; for example, two items in the same
						// millisecond t get "olo"+t and "olo"+(t+1).
						price = System.currentTimeMillis();
						guid = "olo" + Long.toString(price);
						while (order.getSelection(guid, true) != null) {
							price++;
							guid = "olo" + Long.toString(price);
						}
						orderItem.setRemoteId(guid);
						if (comments != null && comments.length() > 0)
							orderItem.setDescription(comments);
						if (menu != null)
							orderItem.setMenuId(menu.getId());
						// price is reused here as a timestamp for the update and creation times,
						// not as a money value.
						price = System.currentTimeMillis();
						orderItem.setName(name);
						// Item price is parsed from the ticket text; quantity is required, because
						// parseInt throws on a missing value.
						orderItem.setPrice(Formatter.parseAmount(XmlUtils.getChildValue(item, "price")));
						orderItem.setQuantity(Integer.parseInt(XmlUtils.getChildValue(item, "quantity")));
						orderItem.setOrderedBy(server);
						orderItem.setLastUpdated(price);
						orderItem.setLocalCreated(price);
						// Modifiers resolve the same way as items, with the name fallback tried
						// only when the name is non-empty; each modifier is added at its ticket
						// price.
						for (Element modifier : modifiers) {
							Preparation prep;
							String system_id1 = modifier.getAttribute("pos_id");
							String name1 = XmlUtils.getChildValue(modifier, "name");

							if (system_id1 != null && system_id1.length() > 0) {
								prep = (Preparation) store.getPreparation(Long.parseLong(system_id1));
							} else {
								prep = null;
							}
							
							if (prep == null) {
								if (name1 != null && name1.length() > 0) {
									prep = (Preparation) store.getPreparation(name1);
								}
							}

							if (prep == null)
								throw new Exception("Modifier not found: " + modifier.toString());
							orderItem.add(prep, Formatter.parseAmount(XmlUtils.getChildValue(modifier, "price")));
						}
						// The recipe is ordered for quantity times the item multiplier; for
						// example, quantity 3 and multiplier 2 order 6 units, and a product of
						// zero orders nothing.
						multiplier = orderItem.getQuantity() * orderItem.getMultiplier();
						if (recipe != null && multiplier != 0)
							orderItem.getRecipe().order((int) multiplier);
						order.add(orderItem);
					}

					// subtotal, tax and total must be present in the ticket; gratuity, delivery
					// charges and discount count as 0 when absent.
					long subtotal = Formatter.parseAmount(XmlUtils.getChildValue(ticket, "subtotal"));
					long tax = Formatter.parseAmount(XmlUtils.getChildValue(ticket, "tax"));
					long gratuity = XmlUtils.getChildValue(ticket, "gratuity") == null ? 0 : Formatter.parseAmount(XmlUtils.getChildValue(ticket, "gratuity"));
					long deliveryCharges = XmlUtils.getChildValue(ticket, "deliverycharges") == null ? 0 : Formatter.parseAmount(XmlUtils.getChildValue(ticket, "deliverycharges"));
					String coupon_name = XmlUtils.getChildValue(ticket, "coupon_name");
					long discount = XmlUtils.getChildValue(ticket, "discount") == null ? 0 : Formatter.parseAmount(XmlUtils.getChildValue(ticket, "discount"));
					long total = Formatter.parseAmount(XmlUtils.getChildValue(ticket, "total"));
					boolean taxExempt = Boolean.parseBoolean(store.getParam("DELIVERY_CHARGE_TAX_EXEMPT"));

					// A discount needs both a coupon name and a non-zero amount, and is added
					// before the subtotal is computed from the order.
					if (coupon_name != null && coupon_name.length() > 0 && discount != 0) {
						CustomerOrderDiscount orderDiscount = orderMgr.newDiscount(order);
						orderDiscount.setName(coupon_name);
						orderDiscount.setAmount(discount);
						orderDiscount.setDiscBy(server);
						order.add(orderDiscount);
					}

					// The order's own subtotal must equal the ticket's exactly; a mismatch throws
					// before anything is written.
					long calculatedSubTotal = order.getSubTotal();
					if (calculatedSubTotal != subtotal) {
						throw new Exception("Sub Total does not match (Calculated: " + Formatter.formatAmount(calculatedSubTotal) + "): " + ticket.toString());
					}

					// Add delivery charges
					if (deliveryCharges != 0) {

						Log.p("Delivery Charge: " + deliveryCharges);

						// The delivery charge becomes its own selection, labeled from
						// DELIVERY_CHARGE_LABEL or, when that is empty, from the resource bundle.
						ResourceBundle bundle = ValvaZa.getResourceBundle();
						String deliveryChargesName = store.getParam("DELIVERY_CHARGE_LABEL");
						DeliveryChargeSelection selection = new DeliveryChargeSelection(order);
						Manager.getOrderManager().initSelection(selection, true);

						// When DELIVERY_CHARGE_TAX_EXEMPT is true, every current order tax is
						// passed to addDefault on the charge before it is added.
						if (taxExempt) {

							for (CustomerOrderTax tax1 : order.getTaxes())
							{
								selection.addDefault(tax1);
							}
						}

						if (deliveryChargesName == null || deliveryChargesName.length() == 0)
						{
							deliveryChargesName = bundle.getString("DELIVERY_CHARGE");
						}

						selection.setName(deliveryChargesName);
						selection.setPrice(deliveryCharges);
						selection.setOrderedBy(server);
						selection.setSeat(0);
						order.add(selection);


						order.getTotal();

						Log.p("Order Total: " + order.getTotal());

						// When the tax no longer matches after the charge is added and the exempt
						// flag is false, the order taxes are passed to addDefault on the charge
						// instead.
						if (order.getTax() != tax) {
							if (!Boolean.parseBoolean(store.getParam("DELIVERY_CHARGE_TAX_EXEMPT"))) {
								for (CustomerOrderTax tax1 : order.getTaxes()) {
									selection.addDefault(tax1);
								}
							}
						}
					}

					order.getTotal();
					long calculatedTax = order.getTax();
					// Reconciles only the first tax in the order by clearing taxes and giving each
					// non-exempt item a per-unit amount, then pushing the remainder onto the last
					// item.
					if (calculatedTax != tax) {
						order.clearTaxes(); /* try and recalculate, in case it can */

						com.valvaza.touchscreen.CustomerOrderTax taxObj =
							(com.valvaza.touchscreen.CustomerOrderTax) order.getTaxes().iterator().next();

						double percentage;
						MainSelection lastitem = null;
						long taxPerUnit;
						for (MainSelection item : order.getActiveSelections()) {
							if (item.isExempt(taxObj))
								continue;

							// Example: charge 1000, quantity 2, expected tax 80, subtotal 2000
							// gives 1000*80/(2*2000) = 20 per unit; floor leaves any fraction for
							// the remainder step.
							if (order.getTax() != tax) {
								/* per-unit share of the expected tax, proportional to the item's charge */
								percentage = item.getCharge() * tax;
								percentage = percentage / (item.getQuantity() * subtotal);
								taxPerUnit = (long)Math.floor(percentage);
								item.addTaxAmount(taxObj, taxPerUnit);
							}
							lastitem = item;
						}

						// The shortfall is spread over the last item's units; for example, a
						// shortfall of 3 on quantity 2 adds round(1.5) = 2 per unit, which
						// overshoots the total by 1.
						if (lastitem != null && order.getTax() < tax) {
							/* add the remaining amount to the last item */
							taxPerUnit = lastitem.getTaxAmount(taxObj);
							percentage = tax - order.getTax();
							percentage = percentage / lastitem.getQuantity();
							lastitem.addTaxAmount(taxObj, Math.round(percentage) + taxPerUnit);
							if (order.getTax() != tax) {
								/* item has quantity > 1, so duplicate it */
								if (lastitem.getQuantity() > 1) {
									// Splitting a multi-unit item into single-unit clones lets the
									// final clone carry a different amount, so odd remainders can
									// land on one unit.
									int quantity = lastitem.getQuantity() - 1;
									lastitem.addTaxAmount(taxObj, taxPerUnit);
									lastitem.setQuantity(1);
									for (; quantity > 0; quantity--) {
										lastitem = Manager.getOrderManager().cloneSelection(order, lastitem, false);
										order.add(lastitem);
									}

									/* Update the last item's tax */
									percentage = tax - order.getTax();
									percentage = taxPerUnit + percentage;
									lastitem.addTaxAmount(taxObj, (long)percentage);
								}

								if (order.getTax() != tax) {
									percentage = tax - order.getTax();
									percentage = lastitem.getTaxAmount(taxObj) + percentage;
									lastitem.addTaxAmount(taxObj, (long)percentage);
								}
							}

							// A last adjustment of one unit in either direction; if the tax still
							// differs after it, the exception below abandons the ticket.
							if (order.getTax() < tax) {
								lastitem.addTaxAmount(taxObj, lastitem.getTaxAmount(taxObj) + 1);
							} else if (order.getTax() > tax){
								lastitem.addTaxAmount(taxObj, lastitem.getTaxAmount(taxObj) - 1);
							}
						}
						
						if (order.getTax() != tax)
							throw new Exception("Tax does not match (Calculated: " + Formatter.formatAmount(order.getTax()) + "): " + ticket.toString());
					}

					// Gratuity is not part of the order total, so the ticket total must equal the
					// order total plus gratuity; it is recorded later as the payment tip.
					if (order.getTotal() + gratuity != total) {
						throw new Exception("Total does not match (Calculated: " + Formatter.formatAmount(order.getTotal()) + "): " + ticket.toString());
					}

					String isPaid = XmlUtils.getChildValue(ticket, "PaymentStatus");
					// writeOrder's result replaces the local order, and the payment and printing
					// below use that returned instance.
					order = orderMgr.writeOrder(order, backup, null, true, false);

					// A PaymentStatus of PAID in any letter case records one payment for the full
					// order total, with the gratuity as tip.
					if (isPaid != null && isPaid.length() > 0 && isPaid.equalsIgnoreCase("PAID")) {
						Payment payment = orderMgr.newPayment(order);
						Vector<Payment> payments = new Vector<Payment>();

						payment.setType(14);
						payment.setCreatedBy(server);
						payment.setSubTotal(order.getTotal());
						payment.setTerminal(term);
						payment.setTip(gratuity);
						payments.add(payment);
						order = orderMgr.writePayment(payments, false);
					}

					// The order is printed before confirmation; confirmOrder's boolean is not
					// checked, so a failed confirm is only logged.
					Manager.runPrinterManager(order, backup, null, false);

					confirmOrder(store, orderID);
				}
				finally {
					// Runs on success and on every failure inside the build, so the backup is
					// never left held.
					backup.release();
				}
			}
		}
		catch (Exception oException)
		{
			// On failure the partly built or already fetched order is released and the error
			// logged; nothing is rethrown, and the lock is released in the finally that follows.
			if (order != null) {
				order.release();
			}
			Log.e(oException);
		}
		finally {
			/* unlock the order */
			lock.unlockWriteLock(pkStr);
		}
	}

	/**
	 * Sends the same credential envelope with the order id to the confirm URL; it returns true
	 * only for a ConfirmOrderResponse with ResultCode "0" and logs every other outcome as false.
	 */
	private static boolean confirmOrder(Store store, String orderID)
	{
		boolean retval = true;

		try
		{
			Element confirmOrder= new Element("ConfirmOrder");

			Element api = new Element("API");
			confirmOrder.addChild(api);

			api.addChild(XmlUtils.createElement("LoginID", store.getParam("MENU_DRIVE_LOGIN_ID")));
			api.addChild(XmlUtils.createElement("TransactionKey", store.getParam("MENU_DRIVE_TRANSACTION_KEY")));
			api.addChild(XmlUtils.createElement("Version", store.getParam("MENU_DRIVE_VERSION")));

			confirmOrder.addChild(XmlUtils.createElement("OrderID", orderID));

			Element confirmOrderResponse = null;

			confirmOrderResponse = send(store, confirmOrder, true);
			
			if (confirmOrderResponse == null)
				throw new Exception("confirmOrder: No repsonse.");

			if (! confirmOrderResponse.getTagName().equals("ConfirmOrderResponse"))
				throw new Exception("confirmOrder: Wrong repsonse: " + confirmOrderResponse.getTagName());

			String resultCode = XmlUtils.getChildValue(confirmOrderResponse, "ResultCode");

			if (resultCode == null)
				throw new Exception("confirmOrder: No resultCode.");
			else if (! resultCode.equals("0"))
				throw new Exception(XmlUtils.getChildValue(confirmOrderResponse, "Message"));
		}
		catch (Exception oException)
		{
			Log.e(oException);
			retval = false;
		}
		
		return(retval);
	}

	/**
	 * Uses the new-orders URL; only confirmOrder passes confirm as true.
	 */
	public static Element send(Store store, Element e) throws Exception
	{
		return(send(store, e, false));
	}

	public static Element send(Store store, Element e, boolean confirm) throws Exception
	{
		int connectTimeout;
		int readTimeout;
		
		// Missing timeout parameters become -1, which leaves the library's default timeout in
		// place.
		if (store.getParam("MENU_DRIVE_CONNECT_TIMEOUT") == null)
			connectTimeout = -1;
		else
			connectTimeout = Integer.parseInt(store.getParam("MENU_DRIVE_CONNECT_TIMEOUT"));

		if (store.getParam("MENU_DRIVE_READ_TIMEOUT") == null)
			readTimeout = -1;
		else
			readTimeout = Integer.parseInt(store.getParam("MENU_DRIVE_READ_TIMEOUT"));

		// The target URL, the debug flag and the timeouts all come from store parameters on each
		// call, so configuration changes take effect on the next request.
		ConnectionRequest oRequest =
			new ConnectionRequest(
				store.getParam(confirm ? "MENU_DRIVE_CONFIRM_ORDER_URL" : "MENU_DRIVE_GET_NEW_ORDERS_URL"),
				true, e,
				Boolean.parseBoolean(store.getParam("MENU_DRIVE_DEBUG")));

		try
		{
			if (connectTimeout != -1)
				oRequest.setTimeout(connectTimeout);
			if (readTimeout != -1)
				oRequest.setTimeout(readTimeout);

			oRequest.setContentType("application/xml");
			oRequest.setPost(true);
			oRequest.addExceptionListener(new ActionListener(){
				public void actionPerformed(ActionEvent oEvent)
				{
					// Failures are reported through the response code below
				}
			});

			// Blocks the calling thread until the request completes or fails.
			NetworkManager.getInstance().addToQueueAndWait(oRequest);

			if (oRequest.getResponseCode() != 200)
				throw new Exception(oRequest.getResponseErrorMessage());

			return(oRequest.getResponse());
		}
		catch (Exception oException)
		{
			// Every failure, including a non-200 code, is logged and rethrown as one exception
			// whose message wraps the original message.
			Log.e(oException);
			throw new Exception("Unable to connect to MENUDRIVE (" +
								oException.getMessage() + ")");
		}
	}

}
