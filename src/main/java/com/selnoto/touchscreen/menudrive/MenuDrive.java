/*
 * Polls a remote online-ordering service with XML posts and turns each ticket that is due into a
 * stored local customer order. getNewOrders builds a GetNewOrders request from store parameters,
 * sends it through send, and hands each ticket whose requested time falls inside its load-ahead
 * window to processTicket. processTicket holds a write lock keyed on the ticket's remote id while
 * it builds the customer, selections, discount, delivery charge and taxes. It then checks these
 * against the ticket's own subtotal, tax and total, writes the order and an optional payment,
 * prints it, and only after that calls confirmOrder. Both kinds of request go through send, which
 * uses the nested ConnectionRequest to post the XML body and parse the XML reply into an Element.
 */
package com.selnoto.touchscreen.menudrive;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.regex.StringReader;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.CustomerOrderTax;
import com.selnoto.MainSelection;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderDiscount;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.OrderManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Preparation;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.XmlUtils;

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
     * Exceptions are caught at the end and logged, so the caller never sees them. These include a
     * missing reply, a bad result code, a non-numeric parameter and an unparsable date. An
     * exception that escapes processTicket also ends the loop, so the remaining tickets in that
     * reply are skipped.
     */
    public static void getNewOrders(Store store) {
        try {
            Element request;
            String child; 
            Vector<Element> children;
            Enumeration<Element> enumeration;
            // LoginID, TransactionKey and Version sit under the API element, and LocationID sits
            // beside API at the top level; every value comes from a store parameter.
            request = new Element("GetNewOrders");
            Element api = new Element("API");
            request.addChild(api);
            api.addChild(XmlUtils.createElement("LoginID", store.getParam("MENU_DRIVE_LOGIN_ID")));
            api.addChild(XmlUtils.createElement("TransactionKey", store.getParam("MENU_DRIVE_TRANSACTION_KEY")));
            api.addChild(XmlUtils.createElement("Version", store.getParam("MENU_DRIVE_VERSION")));
            request.addChild(XmlUtils.createElement("LocationID", store.getParam("MENU_DRIVE_LOCATION_ID")));
            Element data = send(store,  request);
            if (data == null) {
                throw new Exception("getNewOrders: No repsonse.");
            }
            // The tag comparison is exact because ConnectionRequest sets its parser to be case
            // sensitive.
            if (!data.getTagName().equals("GetNewOrdersResponse")) {
                throw new Exception("getNewOrders: Wrong repsonse: " + data.getTagName());
            }
            child = XmlUtils.getChildValue(data, "ResultCode");
            if (child == null) {
                throw new Exception("getNewOrders: No resultCode.");
            }
            // A non-zero ResultCode, or a reply with no Tickets element, becomes an exception
            // carrying the server's Message text. An empty batch therefore has to arrive as an
            // empty Tickets element to count as success.
            if (!child.equals("0") || XmlUtils.getChildElement(data, "Tickets") == null) {
                throw new Exception(XmlUtils.getChildValue(data, "Message"));
            }
            Calendar calendar;
            children =  XmlUtils.getChildElements(XmlUtils.getChildElement(data, "Tickets"), "ticket");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int deltaTime;
            // Both load-ahead values are read once per poll. If either parameter is missing or not
            // an integer, parseInt throws and the whole poll is logged and dropped before any
            // ticket is examined.
            int store_delta = Integer.parseInt(store.getParam("MENU_DRIVE_LOAD_AHEAD_MINUTES"));
            int delivery_delta = Integer.parseInt(store.getParam("MENU_DRIVE_DELIVERY_LOAD_AHEAD_MINUTES"));
            for (enumeration = children.elements(); enumeration.hasMoreElements();) {
                Element ticket = enumeration.nextElement();
                String dateString = XmlUtils.getChildValue(ticket, "requested_timestamp");
                // Only the exact type DELIVERY uses the delivery window; every other type,
                // including PICKUP and CURBSIDE, uses the store window.
                if (XmlUtils.getChildValue(ticket, "type").equals("DELIVERY")) {
                    deltaTime = delivery_delta;
                }
                else {
                    deltaTime = store_delta;
                }
                // each ticket is compared against now plus its own load-ahead time
                calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, deltaTime);
                // A ticket is taken when its requested time is earlier than now plus the window.
                // With a 30 minute window at 12:00, a ticket requested for 12:20 is processed now,
                // while one for 12:45 is neither processed nor confirmed in this poll.
                if (simpleDateFormat.parse(dateString).getTime() < calendar.getTime().getTime()) {
                    processTicket(store, ticket);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Returns null when ONLINE_ORDERS_TERMINAL_ID is unset or empty; a non-numeric value makes
     * parseLong throw out to the caller.
     */
    private static Terminal getOnlineOrderTerminal(Store store) {
        String terminalString = store.getParam("ONLINE_ORDERS_TERMINAL_ID");
        if (terminalString != null && !terminalString.isEmpty()) {
            return (Terminal) store.getTerminal(Long.parseLong(terminalString));
        }
        return null;
    }
    
    
    /**
     * Nothing happens when the store has no online-order user or terminal, or when the ticket
     * lacks order_id or customer. Ticket id 123 becomes remote id MD123. The lookup and the whole
     * build run between lockWriteLock and unlockWriteLock on that id, and the unlock sits in
     * finally so it runs even when the build throws.
     */
    private static void processTicket(Store store, Element ticket) throws Exception {
        User user = (User) store.getOnlineOrderUser();
        Terminal terminal =  getOnlineOrderTerminal(store);
        
        String orderId = XmlUtils.getChildValue(ticket, "order_id");
        Element custInfo = XmlUtils.getElement(ticket, "customer");
        if (user != null && terminal != null && orderId != null && custInfo != null) {
            OrderManager orderManager = Manager.getOrderManager();
            CustomerOrder order = null;
            String remoteId = "MD" + orderId;
            ObjectSafe safe = orderManager.getOrderSafe();
            safe.lockWriteLock(remoteId);
            try {
                // If an order is already stored under the remote id, the ticket was handled in an
                // earlier poll; the else branch then only repeats the confirmation instead of
                // rebuilding the order.
                order = (CustomerOrder) orderManager.getOrder(remoteId);
                if (order == null) {
                    // The backup manager is bound to the new order and released in the inner
                    // finally, whether the build succeeds or fails.
                    OrderBackupManager om = new OrderBackupManager();
                    try {
                        order = orderManager.newOrder();
                        order.setServer(user);
                        order.setRemoteId(remoteId);
                        order.setTerminal(terminal);
                        om.setOrder(order);
                        order.setSeats(0);
                        order.setLastUpdated();
                        
                        String company = null;
                        // delivery_address supplies both the company name and the address lines; a
                        // ticket without it leaves company and address null and skips the address
                        // fields below.
                        Element xcompany = XmlUtils.getElement(ticket,  "delivery_address");
                        if (xcompany != null) {
                            company = XmlUtils.getChildValue(xcompany, "company_name");
                        }
                        String address = null;
                        if (xcompany != null) {
                            address = XmlUtils.getChildValue(xcompany, "line2");
                        }
                        Vector<Element> items = XmlUtils.getChildElements(XmlUtils.getChildElement(ticket, "items"), "item");
                        String type = XmlUtils.getChildValue(ticket, "type");
                        // map the MenuDrive order type to the local order type code
                        switch (type) {
                            case "DINEIN":
                                order.setType(CustomerOrder.TYPE_ONLINE_DINE_IN);
                                break;

                            case "PICKUP":
                                order.setType(CustomerOrder.TYPE_ONLINE_PICK_UP);
                                break;

                            case "DELIVERY":
                                order.setType(CustomerOrder.TYPE_ONLINE_DELIVERY);
                                break;

                            case "CURBSIDE":
                                order.setType(CustomerOrder.TYPE_ONLINE_PICK_UP);
                                break;

                            case "TAKEOUT":
                                order.setType(CustomerOrder.TYPE_ONLINE_TAKE_OUT);
                                break;
                        }                    
                        Customer customer = null;
                        int timeout = Configuration.getSocketConnectTimeout();
                        int readTimeout = Configuration.getSocketReadTimeout();
                        // Looks up an existing customer on the backend by email, asking for at
                        // most one row, with the store id and device id as basic-auth credentials.
                        // String.valueOf turns a missing email into the text null before it is
                        // URL-encoded.
                        FetchResult fetchResult = FetchResult.fetchAsString(
                                Rest.get(RestClient.getServerUrl(store) + "/customer?limit=1&offset=0&filter=email&search=" + Util.encodeUrl(String.valueOf(XmlUtils.getChildValue(custInfo, "email"))))
                                .timeout(timeout)
                                .readTimeout(readTimeout)
                                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                .jsonContent(),
                                timeout, readTimeout
                        );
                        // When the lookup fails or has no root list, customer stays null and a new
                        // Customer is made below. If several rows came back, the last one mapped
                        // would be kept.
                        if (fetchResult.getStatus().isSuccess()) {
                            Map<String, Object> result = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
                            ArrayList<Customer> customers = new ArrayList<Customer>();
                            if (result.get("root") != null) {
                                MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
                                Iterator it = ((ArrayList) result.get("root")).iterator();
                                while (it.hasNext()) {
                                    customer = mappingFactoryAdapter.create(Customer.class, (Map) it.next());
                                }
                            }                                
                        }
                        if (customer == null) {
                            customer = new Customer();
                        }
                        // A non-empty company name replaces the customer name; otherwise the name
                        // from the lookup, or the blank new customer's name, is kept.
                        if (company != null && company.length() > 0) {
                            customer.setName(company);
                        }

                        customer.setFirstName(XmlUtils.getChildValue(custInfo, "firstname"));
                        customer.setLastName(XmlUtils.getChildValue(custInfo, "lastname"));
                        order.setName(customer.getName());
                        customer.setEmailAddress(XmlUtils.getChildValue(custInfo, "email"));
                        customer.setHomeNumber(XmlUtils.getChildValue(custInfo, "phone"));
                        if (xcompany != null) {
                            customer.setAddress(XmlUtils.getChildValue(xcompany, "line1"));
                            // line1 and line2 are joined with a space only when both are
                            // non-empty. For example, 12 Main St and Apt 4 become 12 Main St Apt
                            // 4, and an empty line1 stays alone.
                            if (customer.getAddress() != null && customer.getAddress().length() > 0 && address != null && address.length() > 0) {
                                customer.setAddress(customer.getAddress() + " " + XmlUtils.getChildValue(xcompany, "line2"));
                            }                        
                            customer.setCity(XmlUtils.getChildValue(xcompany, "city"));
                            customer.setState(XmlUtils.getChildValue(xcompany, "state"));
                            customer.setPostalCode(XmlUtils.getChildValue(xcompany, "zip"));
                            customer.setMessage(store, XmlUtils.getChildValue(xcompany, "comments"));
                        }
                        order.setCustomer(customer);
                        for (Iterator<Element> iterator = items.iterator(); iterator.hasNext();) {
                            Element item = iterator.next();
                            
                            Recipe recipe = null;
                            String itemId = item.getAttribute("pos_id");
                            String itemName = XmlUtils.getChildValue(item, "name");
                            String itemComments = XmlUtils.getChildValue(item, "comments");
                            Vector<Element> itemModifiers = XmlUtils.getChildElements(XmlUtils.getChildElement(item, "modifiers"), "modifier");
                            
                            // Each item is matched to a recipe first by its pos_id attribute and
                            // then by its exact name. An item that matches neither aborts the
                            // whole ticket, so nothing is written or confirmed.
                            if (itemId != null && itemId.length() > 0) {
                                recipe = (Recipe) store.getRecipe(Long.parseLong(itemId));
                            }
                            if (recipe == null) {
                                recipe = (Recipe) store.getRecipe(itemName);
                            }
                            if (recipe == null) {
                                throw new Exception("Item not found: " + item.toString());
                            }
                            Menu menu = (Menu) store.getMenuByRecipe(recipe); 
                            // The selection is created for this order, and its serializer is
                            // fetched for the store before any field is set.
                            com.selnoto.touchscreen.MainSelection mainSelection = new com.selnoto.touchscreen.MainSelection(order);
                            mainSelection.getSerializer(store);

                            
                            mainSelection.setRecipe(recipe);
	                    // Selection remote ids are olo followed by the current time in
	                    // milliseconds, bumped by one until the order has no selection with that
	                    // id. For example, if olo1000 is taken, olo1001 is tried next.
	                    long id = System.currentTimeMillis();
	                    String remoteId2 = "olo" + Long.toString(id);
	                    while (order.getSelection(remoteId2, true) != null) {
	                        id++;
	                        remoteId2 = "olo" + Long.toString(id);
	                    }       

                            mainSelection.setRemoteId(remoteId2);
                            
                            if (itemComments != null && itemComments.length() > 0) {
                                mainSelection.setDescription(itemComments);
                            }
                            if (menu != null) {
                                mainSelection.setMenuId(menu.getId());
                            }
                            long ms = System.currentTimeMillis();
                            mainSelection.setName(itemName);
                            // The regular and the cash price both take the ticket's item price. A
                            // missing or non-numeric quantity makes parseInt throw and aborts the
                            // ticket.
                            mainSelection.setPrice(Formatter.parseAmount(XmlUtils.getChildValue(item, "price")));
                            mainSelection.setPriceCash(Formatter.parseAmount(XmlUtils.getChildValue(item, "price")));
                            mainSelection.setQuantity(Integer.parseInt(XmlUtils.getChildValue(item, "quantity")));
                            mainSelection.setOrderedBy(user);
                            mainSelection.setLastUpdated(ms);
                            mainSelection.setLocalCreated(ms);

                            
                            // Modifiers are matched the same way as items: pos_id first, then a
                            // non-empty name. An unmatched modifier aborts the ticket, and each
                            // matched one is added with its own price from the ticket.
                            for (Iterator<Element> iterator2 = itemModifiers.iterator(); iterator2.hasNext();) {
                                Element element = iterator2.next();
                                String modifierId = element.getAttribute("pos_id");
                                String modifierName = XmlUtils.getChildValue(element, "name");
                                Preparation preparation = null;

                                if (modifierId != null && modifierId.length() > 0) {
                                    preparation = (Preparation) store.getPreparation(Long.parseLong(modifierId));
                                }

                                if (preparation == null && modifierName != null && modifierName.length() > 0) {
                                    preparation = (Preparation) store.getPreparation(modifierName);
                                } 
                                if (preparation == null) {
                                    throw new Exception("Modifier not found: " + element.toString());
                                }
                                mainSelection.add(preparation, Formatter.parseAmount(XmlUtils.getChildValue(element, "price")), null, null);
                            }
                            
                            // recipe.order receives the quantity times the multiplier, so 3 and 1
                            // give 3; the call is skipped when the product is zero.
                            int quantity = mainSelection.getQuantity() * mainSelection.getMultiplier();
                            if (quantity != 0) {
                                mainSelection.getRecipe().order(quantity);
                            }
                            order.add(mainSelection);
                        }
                        // Amounts are parsed into longs by Formatter.parseAmount. Gratuity,
                        // delivery charges and discount default to 0 when their elements are
                        // absent, while subtotal, tax and total are always parsed.
                        long subTotal = Formatter.parseAmount(XmlUtils.getChildValue(ticket, "subtotal"));
                        long tax = Formatter.parseAmount(XmlUtils.getChildValue(ticket, "tax"));
                        long gratuity = (XmlUtils.getChildValue(ticket, "gratuity") == null) ? 0 : Formatter.parseAmount(XmlUtils.getChildValue(ticket, "gratuity"));
                        long deliveryCharge = (XmlUtils.getChildValue(ticket, "deliverycharges") == null) ? 0 : Formatter.parseAmount(XmlUtils.getChildValue(ticket, "deliverycharges"));
                        String couponName = XmlUtils.getChildValue(ticket, "coupon_name");
                        long discount = (XmlUtils.getChildValue(ticket, "discount") == null) ? 0 : Formatter.parseAmount(XmlUtils.getChildValue(ticket, "discount"));
                        long total = Formatter.parseAmount(XmlUtils.getChildValue(ticket, "total"));
                        boolean deliveryChargeTaxExempt = Boolean.parseBoolean(store.getParam("DELIVERY_CHARGE_TAX_EXEMPT"));
                        // A coupon discount is added only when there is both a coupon name and a
                        // non-zero discount, and it is added before the subtotal check.
                        if (couponName != null && couponName.length() > 0 && discount != 0) {
                            CustomerOrderDiscount xdiscount = orderManager.newDiscount(order);
                            xdiscount.setName(couponName);
                            xdiscount.setAmount(discount);
                            xdiscount.setDiscBy(user);
                            order.add(xdiscount);
                        }
                        // The computed subtotal must equal the ticket's exactly; any difference
                        // aborts the ticket, with the computed figure and the ticket XML in the
                        // message.
                        if (order.getSubTotal() != subTotal) {
                            throw new Exception("Sub Total does not match (Calculated: " + Formatter.formatAmount(order.getSubTotal()) + "): " + ticket.toString());
                        }
                        // A non-zero delivery charge becomes its own selection on seat 0. It is
                        // named by DELIVERY_CHARGE_LABEL, or by the bundle's DELIVERY_CHARGE text
                        // when that parameter is unset or empty.
                        if (deliveryCharge != 0) {
                            Log.p("Delivery Charge: " + deliveryCharge);
                            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                            String label = store.getParam("DELIVERY_CHARGE_LABEL");
                            DeliveryChargeSelection deliveryChargeSelection = new DeliveryChargeSelection(order);
                            Manager.getOrderManager().initSelection(deliveryChargeSelection, true);
                            // When DELIVERY_CHARGE_TAX_EXEMPT is true, each order tax is attached
                            // to the charge through addDefault before the charge joins the order.
                            if (deliveryChargeTaxExempt) {
                                for (Iterator<? extends CustomerOrderTax> taxes = order.getTaxes().iterator(); taxes.hasNext();) {
                                    deliveryChargeSelection.addDefault((CustomerOrderTax) taxes.next());
                                }                            
                            }
                            if (label == null || label.length() == 0) {
                                label = resourceBundle.getString("DELIVERY_CHARGE");
                            }
                            deliveryChargeSelection.setName(label);
                            deliveryChargeSelection.setPrice(deliveryCharge);
                            deliveryChargeSelection.setPriceCash(deliveryCharge);
                            deliveryChargeSelection.setOrderedBy(user);
                            deliveryChargeSelection.setSeat(0);
                            order.add(deliveryChargeSelection); 
                            order.getTotal();
                            Log.p("Order Total: " + order.getTotal());
                            // When the computed tax still differs from the ticket's and the
                            // parameter is not true, the order taxes are attached to the charge
                            // through addDefault at this point instead.
                            if (order.getTax() != tax && !Boolean.parseBoolean(store.getParam("DELIVERY_CHARGE_TAX_EXEMPT"))) {
                                for (Iterator<? extends CustomerOrderTax> taxes = order.getTaxes().iterator(); taxes.hasNext();) {
                                    deliveryChargeSelection.addDefault((CustomerOrderTax) taxes.next());
                                }                            
                            }                    
                        } 
                        order.getTotal();
                        // On a tax mismatch, the taxes are cleared and the ticket's tax is forced
                        // onto the first order tax, one taxable selection at a time.
                        if (order.getTax() != tax) {
                            order.clearTaxes();
                            
                            int quantityChecked;
                            com.selnoto.touchscreen.CustomerOrderTax xax = (com.selnoto.touchscreen.CustomerOrderTax) order.getTaxes().iterator().next();
                            MainSelection lastSelection = null;
                            // spread the expected tax over the taxable selections
                            for (Iterator<MainSelection> iterator = order.getActiveSelections().iterator(); iterator.hasNext();) {
                                MainSelection selection = iterator.next();
                                if (!selection.isExempt(xax)) {
                                    if (order.getTax() != tax) { 
                                        // While the order tax is still off, each taxable selection
                                        // gets floor(charge × tax / (quantity × subTotal)). For
                                        // example, charge 1000, tax 80, quantity 2 and subTotal
                                        // 2000 give floor(80000 / 4000) = 20.
                                        double net = (double)(selection.getCharge() * tax) / (double)(selection.getQuantity() * subTotal); 
                                        selection.addTaxAmount(xax, (long)Math.floor(net));
                                    }
                                    lastSelection = selection;
                                }
                            }
                            // rounding correction.
                            if (lastSelection != null) {
                                // Only a shortfall is corrected, and only on the last taxable
                                // selection. The gap divided by that selection's quantity is
                                // rounded and added to its current amount; a gap of 3 over
                                // quantity 2 gives round(1.5) = 2.
                                if (order.getTax() < tax) {
                                    long current = lastSelection.getTaxAmount(xax);
                                    
                                    double net = (double)(tax - order.getTax()) / (double)lastSelection.getQuantity();
                                    lastSelection.addTaxAmount(xax, current + Math.round(net));
                                    
                                    // If that still misses and the selection has several units,
                                    // its amount is reset, its quantity is cut to 1 and it is
                                    // cloned once per removed unit. For quantity 3, two clones are
                                    // added, and the last clone takes the whole remaining gap.
                                    if (order.getTax() != tax && lastSelection.getQuantity() > 1) {
                                        quantityChecked = lastSelection.getQuantity() - 1;
                                        lastSelection.addTaxAmount(xax, current);
                                        lastSelection.setQuantity(1);
                                        for (int i = 0; i < quantityChecked; i++) {
                                            lastSelection = Manager.getOrderManager().cloneSelection(order, lastSelection, false);
                                            order.add(lastSelection);
                                        }
                                        lastSelection.addTaxAmount(xax, current + (tax - order.getTax()));
                                       
                                    }
                                    
                                    // Two more nudges follow on the last selection: first the
                                    // remaining gap is added, then one unit up or down if the
                                    // order tax is still short or over.
                                    if (order.getTax() != tax) {
                                        lastSelection.addTaxAmount(xax, lastSelection.getTaxAmount(xax) + (tax - order.getTax()));
                                    }
                                    if (order.getTax() < tax) {
                                        lastSelection.addTaxAmount(xax, lastSelection.getTaxAmount(xax) + 1);
                                    }
                                    else if (order.getTax() > tax) {
                                        lastSelection.addTaxAmount(xax, lastSelection.getTaxAmount(xax) - 1);
                                    }
                                }
                            }
                            // However far the adjustments get, a tax that still differs from the
                            // ticket's aborts the ticket.
                            if (order.getTax() != tax) {
                                throw new Exception("Tax does not match (Calculated: " + Formatter.formatAmount(order.getTax()) + "): " + ticket.toString());
                            }
                        }
                        
                        
                        // The order total plus the gratuity must equal the ticket total. A ticket
                        // total of 2500 with a gratuity of 300 needs an order total of 2200.
                        if (order.getTotal() + gratuity != total) {
                            throw new Exception("Total does not match (Calculated: " + Formatter.formatAmount(order.getTotal()) + "): " + ticket.toString());
                        }

                        String paymentStatus = XmlUtils.getChildValue(ticket, "PaymentStatus");
                        // The order is written before any payment, and the returned object
                        // replaces the local reference because the payment and printing steps use
                        // it.
                        order = orderManager.writeOrder(order, om, null, true, false);
                        // Only a PaymentStatus of PAID, in any letter case, records a payment: one
                        // online credit payment for the full order total, with the gratuity as the
                        // tip.
                        if (paymentStatus != null && paymentStatus.length() > 0 && paymentStatus.equalsIgnoreCase("PAID")) {
                            Payment payment = orderManager.newPayment(order);
                            Vector payments = new Vector();
                            payment.setType(Payment.PAYMENT_ONLINE_CREDIT);
                            payment.setCreatedBy(user);
                            payment.setSubTotal(order.getTotal());
                            payment.setTerminal(terminal);
                            payment.setTip(gratuity);
                            payments.add(payment);                            
                            order = orderManager.writePayment(payments, false);
                        }
                        // Printing runs before confirmation. confirmOrder's result is ignored, so
                        // a failed confirmation is only logged inside confirmOrder.
                        Manager.runPrinterManager(order, om, null, false);
                        confirmOrder(store, orderId);
                    }
                    finally {
                        om.release();
                    }   
                }
                else {
                    confirmOrder(store, orderId);
                }
            }
            catch (Exception e) {
                if (order != null) {
                   order.release();
                }
                Log.e(e);                    
            }
            finally {
                safe.unlockWriteLock(remoteId);
            }
        }                
    }
    
    
    /**
     * Callers pass the ticket's plain order_id here, not the MD-prefixed id. Returns true only for
     * a ConfirmOrderResponse whose ResultCode is 0; every exception is logged and gives false.
     */
    private static boolean confirmOrder(Store store, String remoteId) {
        try {
            Element request;
            String child; 
            request = new Element("ConfirmOrder");
            Element api = new Element("API");
            request.addChild(api);
            api.addChild(XmlUtils.createElement("LoginID", store.getParam("MENU_DRIVE_LOGIN_ID")));
            api.addChild(XmlUtils.createElement("TransactionKey", store.getParam("MENU_DRIVE_TRANSACTION_KEY")));
            api.addChild(XmlUtils.createElement("Version", store.getParam("MENU_DRIVE_VERSION")));
            request.addChild(XmlUtils.createElement("OrderID", remoteId));
            
            // The third argument chooses the confirm-order URL parameter instead of the new-orders
            // one.
            Element data = send(store, request, true);
            if (data == null) {
                throw new Exception("confirmOrder: No repsonse.");
            }
            if (!data.getTagName().equals("ConfirmOrderResponse")) {
                throw new Exception("confirmOrder: Wrong repsonse: " + data.getTagName());
            }
            child = XmlUtils.getChildValue(data, "ResultCode");
            if (child == null) {
                throw new Exception("confirmOrder: No resultCode.");
            }
            if (!child.equals("0")) {
                throw new Exception(XmlUtils.getChildValue(data, "Message"));
            }
            return true;
        }
        catch (Exception e) {
            Log.e(e);
        }
        return false;
    }
    
    
    /**
     * Always posts to the URL in MENU_DRIVE_GET_NEW_ORDERS_URL.
     */
    public static Element send(Store store, Element request) throws Exception {
        return send(store, request, false);
    }
    
    /**
     * A missing timeout parameter leaves -1, which skips the matching setter and keeps the library
     * default. Any failure, including a reply that parses to an empty element, is logged and
     * rethrown as one exception naming the cause.
     */
    public static Element send(Store store, Element request, boolean confirmOrder) throws Exception {
        int connectTimeout = (store.getParam("MENU_DRIVE_CONNECT_TIMEOUT") == null) ? -1 : Integer.parseInt(store.getParam("MENU_DRIVE_CONNECT_TIMEOUT"));
        int readTimeout = (store.getParam("MENU_DRIVE_READ_TIMEOUT") == null) ? -1 : Integer.parseInt(store.getParam("MENU_DRIVE_READ_TIMEOUT"));
        // Cookies are cleared for each request, and a MENU_DRIVE_DEBUG value of true logs both the
        // outgoing and the returned XML.
        ConnectionRequest request2 = new ConnectionRequest(store.getParam(confirmOrder ? "MENU_DRIVE_CONFIRM_ORDER_URL" : "MENU_DRIVE_GET_NEW_ORDERS_URL"), true, request, Boolean.parseBoolean(store.getParam("MENU_DRIVE_DEBUG")));
        try {
            if (connectTimeout != -1) {
                request2.setTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
                request2.setReadTimeout(readTimeout);
            }
            request2.setContentType("application/xml");
            request2.setPost(true);
            request2.addExceptionListener(e -> {
            });
            // addToQueueAndWait blocks the calling thread until the request finishes, so the
            // parsed response is in place when it returns.
            NetworkManager.getInstance().addToQueueAndWait(request2);
            
            
            // This is not the HTTP status but the value from the overridden getResponseCode: 200
            // only when a non-empty element was parsed.
            if (request2.getResponseCode() != 200) {
                throw new Exception(request2.getResponseErrorMessage());
            }
        }
        catch (Exception e) {
            Log.e(e);
            throw new Exception("Unable to connect to MENUDRIVE (" + e.getMessage() + ")");
        }
        return request2.getResponse();
    }

    /**
     * Codename One request that writes the held Element as the POST body and keeps the parsed
     * reply Element instead of raw bytes.
     */
    static public class ConnectionRequest extends com.codename1.io.ConnectionRequest {
        byte[] responseData = null;
        Element response = null;
        String errorMsg = null;
        Element request;
        boolean debug;
        
        public ConnectionRequest(String url, boolean clearCookies, Element request, boolean debug) {
            super(url, clearCookies);
            this.request = request;
            this.debug = debug;
        }

        /**
         * Parses the whole body as XML. With debug set, the parsed reply is logged under the same
         * REQUEST banner that the outgoing body uses.
         */
        @Override
        protected void readResponse(InputStream in) throws IOException {
            InputStreamReader r = new InputStreamReader(in);
            XMLParser xmlParser = new XMLParser();
            XMLWriter xmlWriter = new XMLWriter(false);
	    // Case sensitivity is set before parse, so tags keep their case; the callers' exact
	    // tag-name checks depend on this.
	    xmlParser.setCaseSensitive(true);
            response = xmlParser.parse(r);
            if (debug) {
                Log.p("********** START MENUDRIVE REQUEST **********");
                Log.p(xmlWriter.toXML(response));
                Log.p("********** END MENUDRIVE REQUEST **********");
            }
        }

        @Override
        public byte[] getResponseData() {
            return responseData;
        }

        /**
         * Returns null until readResponse has parsed a body.
         */
        public Element getResponse() {
            return response;
        }
        
        /**
         * Reports 200 for any non-empty parsed reply and 0 otherwise, so a reply is judged by its
         * content and the callers' tag checks decide whether it is the expected one.
         */
        @Override
        public int getResponseCode() {
            if (response != null && !response.isEmpty()) {
                return 200;
            }
            return 0;
        }

        @Override
        public String getResponseErrorMessage() {
            return errorMsg;
        }

	/**
	 * Serializes the request once. With debug set, every occurrence of the TransactionKey value is
	 * replaced by asterisks in the logged copy only, while the unmasked text is sent.
	 */
	@Override
        protected void buildRequestBody(OutputStream out) throws IOException {
            String data = new XMLWriter(false).toXML(request);
            if (debug) {
                // the transaction key is masked in the debug output
                Element api = XmlUtils.getChildElement(request, "API");
                String key = (api == null) ? null : XmlUtils.getChildValue(api, "TransactionKey");
                Log.p("********** START MENUDRIVE REQUEST **********");
                Log.p((key != null && key.length() > 0) ? data.replace(key, "********") : data);
                Log.p("********** END MENUDRIVE REQUEST **********");
            }
            // getBytes without an argument encodes with the platform default charset, and the
            // stream is flushed and closed after the single write.
            out.write(data.getBytes());
            out.flush();
            out.close();
            
        }
        
    }
}
