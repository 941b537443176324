/*
 * Builds the JSON-ready replies the touchscreen UI asks for about the current order: the tools
 * menu, the list of payment-type buttons, the prefilled payment form, and the paid state of each
 * seat. Every handler locks the order manager's order lock, reads the single current order from
 * the order manager rather than from the request, and unlocks in a finally block, so early returns
 * and exceptions still release it. Results go back through Application.generateResponseMessage,
 * wrapped as a MappableMap, a list of Mappable, or the request's own NewPaymentInfo mutated in
 * place.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.torberix.db.Mappable;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.CustomPaymentType;
import com.valvaza.MainSelection;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.rule.Rule;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.Payment;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.rule.XForY;
import com.valvaza.touchscreen.ui.Button;
import com.valvaza.touchscreen.ui.NewPaymentInfo;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.SeatInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * All handlers are static and private; they share no fields and only meet through the order
 * manager's lock and current order.
 */
public class OrderRest extends CustomerOrderRest
{
    /**
     * Returns a map with "orderTypes" (order type key as a string mapped to its uppercased label)
     * and "menu" (written buttons in display order). Everything in the menu depends on store
     * params, terminal setup and the order's state, read while the lock is held.
     */
    private static UIResponseEventMessage getToolsMenu(UIRequestEventMessage message, Store store, String id) 
    {
    	// The lock is taken before reading the order so it cannot change while the menu is built;
    	// the finally below also covers the early return for a missing order.
    	Manager.getOrderManager().getOrderLock().lock();

        try
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();
    		Map map = new HashMap();
    		
    		// With no order, or an order of type -9, the client gets an empty map with neither
    		// "orderTypes" nor "menu".
    		if (order == null || order.getType() == -9)
    		{
    			return Application.generateResponseMessage(message, new MappableMap(map));
    		}

			// One mapping factory is built from the store and reused by every button write below.
			MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
			Button button;
			// Read once and reused: a future order hides split, merge, transfer, new order,
			// driver, gift, deposits and kitchen instructions.
			boolean isFutureOrder = order.isFutureOrder();
			ResourceBundle resourceBundle = ResourceBundle.getInstance(Manager.getUser().getLocale());
   	        Map orderTypes = new HashMap();
	        ArrayList menu = new ArrayList();

	        // Both containers are put into the map before they are filled; the map holds the same
	        // objects, so later additions appear in the reply.
	        map.put("orderTypes", orderTypes);
    		map.put("menu", menu);

    		Enumeration enumeration = store.getOrderTypes();
    		
    		while (enumeration.hasMoreElements())
    		{
                Integer k = (Integer)enumeration.nextElement();

                // Keys at or below -100 and the -9 key are left out; for example key 3 becomes
                // entry "3", while -100 is dropped.
                if (k.intValue() > -100 && k.intValue() != -9)
                {
                    orderTypes.put(k.toString(), CustomerOrder.getLabel(k.intValue(), Manager.getUser().getLocale()).toUpperCase());
                }
    		}

	    	if (Configuration.getBooleanParam("MODULE_CUSTOMER_PAYMENT"))
	        {
	            if (Manager.getTerminal().getPaymentTerminal() != null)
	            {
	       	        // The customer payment button appears only when the module is on, this
	       	        // terminal has a payment terminal, and that payment terminal's client reports
	       	        // the loopback address 127.0.0.1.
	       	        if (Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()).getPaymentTerminal().getIp().equals("127.0.0.1"))
	       	        {
	           	        menu.add(new Button("CUSTOMER_PAYMENT", resourceBundle.getString("CUSTOMER_PAYMENT").toUpperCase(), "pay", (UIRequestEventMessage)null).write(mappingFactory, false));
	       	        }
	            }
	        }

			if (!isFutureOrder)
			{
			    button = new Button("ORDER_MENU_SPLIT", resourceBundle.getString("ORDER_MENU_SPLIT").toUpperCase(), "split", (UIRequestEventMessage)null);
			    // Split stays visible but disabled once the order carries any discount.
			    button.setDisabled(order.getDiscountCount() != 0);

				menu.add(button.write(mappingFactory, false));
			}

			if (!isFutureOrder)
			{
			    menu.add(new Button("ORDER_MENU_MERGE", resourceBundle.getString("ORDER_MENU_MERGE").toUpperCase(), "merge", (UIRequestEventMessage)null).write(mappingFactory, false));
			}
	
			if (Boolean.parseBoolean(store.getParam("SEAT_VIEW")))
			{
				// Set when any XForY rule on the order is applied to any active selection; the two
				// breaks leave both loops on the first match.
				boolean disableButton = false;
				
				for (Rule rule: order.getRules(XForY.class.getName()))
				{
					for (MainSelection mainSelection: order.getActiveSelections())
					{
						if (((XForY)rule).isApplied(mainSelection))
						{
							disableButton = true;
							break;
						}
					}

					if (disableButton)
					{
						break;
					}
				}

			    // The button posts to a local REST path with the request id embedded, so id "42"
			    // gives .../order/42/printBySeat; it is disabled by discounts or by an applied
			    // XForY rule.
			    button = new Button("ORDER_MENU_PRINT_BY_SEATS", resourceBundle.getString("ORDER_MENU_PRINT_BY_SEATS").toUpperCase(), "print", "POST", "http://localhost/rest/internal/ui/order/" + id + "/printBySeat");
			    button.setDisabled(order.getDiscountCount() != 0 || disableButton);

				menu.add(button.write(mappingFactory, false));
			}

			if (order.isQuickSale())
			{
			    button = new Button("ORDER_MENU_RE_PRINT_LAST", resourceBundle.getString("ORDER_MENU_RE_PRINT_LAST").toUpperCase(), "print", "POST", "http://localhost/rest/internal/ui/order/reprintLast");
	            // Reprint stays disabled until the order manager holds a last order remote id.
	            button.setDisabled(Manager.getOrderManager().getLastOrderRemoteId() == null);
	            menu.add(button.write(mappingFactory, false));
			}

			if (!isFutureOrder)
			{
			    button = new Button("ORDER_MENU_TRANSFER", resourceBundle.getString("ORDER_MENU_TRANSFER").toUpperCase(), "transfer", (UIRequestEventMessage)null);
			    // Transfer is listed for every non-future order but disabled whenever
			    // allowTransfer returns false for it.
			    button.setDisabled(!allowTransfer(order));

				menu.add(button.write(mappingFactory, false));
				
				// A new-order button needs both an area and an area location on the order.
				if (order.getArea() != null && order.getAreaLocation() != null)
				{
					menu.add(new Button("ORDER_MENU_NEW_ORDER", resourceBundle.getString("ORDER_MENU_NEW_ORDER").toUpperCase(), "new-order", (UIRequestEventMessage)null).write(mappingFactory, false));
				}
		
		        if (store.hasDeliveryDrivers())
		        {
	                menu.add(new Button("ASSIGN_DRIVER", resourceBundle.getString("ASSIGN_DRIVER").toUpperCase(), "driver", (UIRequestEventMessage)null).write(mappingFactory, false));
		        }
			}
		        
			if (Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")))
			{
			    // Bar code search depends on MODULE_BAR_CODE, while the name search after it is
			    // always added.
			    menu.add(new Button("SEARCH_ITEM_BAR_CODE", resourceBundle.getString("SEARCH_ITEM_BAR_CODE").toUpperCase(), "search", (UIRequestEventMessage)null).write(mappingFactory, false));
			}

	        menu.add(new Button("SEARCH_ITEM_NAME", resourceBundle.getString("SEARCH_ITEM_NAME").toUpperCase(), "search", (UIRequestEventMessage)null).write(mappingFactory, false));

			if (!isFutureOrder)
			{
	        	// Gift appears when PAYMENT_GIFT_TERMINAL_ID is non-empty, or when this terminal's
	        	// payment terminal answers supports(4).
	        	if ((store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) ||
	        		(Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminal().getPaymentTerminal().supports(4)))
	        	{
	        		menu.add(new Button("MAIN_MENU_GIFT", resourceBundle.getString("MAIN_MENU_GIFT").toUpperCase(), "gift", (UIRequestEventMessage)null).write(mappingFactory, false));
	            }

	        	if (store.getParam("PAYMENT_BILL_URL") != null && store.getParam("PAYMENT_BILL_URL").length() > 0)
		        {
	               	menu.add(new Button("MAIN_MENU_DEPOSITS", resourceBundle.getString("MAIN_MENU_DEPOSITS").toUpperCase(), "deposit", (UIRequestEventMessage)null).write(mappingFactory, false));
		        }
		        
		        menu.add(new Button("KITCHEN_INSTRUCTIONS", resourceBundle.getString("KITCHEN_INSTRUCTIONS").toUpperCase(), "kitchen-instructions", (UIRequestEventMessage)null).write(mappingFactory, false));
			}

	        // Donation is offered only when the store reports at least one charity from
	        // getCharityCount(true).
	        if (store.getCharityCount(true) > 0)
            {
                menu.add(new Button("DONATION", resourceBundle.getString("DONATION").toUpperCase(), "donation", (UIRequestEventMessage)null).write(mappingFactory, false));
            }

    		return Application.generateResponseMessage(message, new MappableMap(map));
    	}
        finally
        {
        	Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Returns payment-type buttons in a fixed order. With no order, the list is empty. Type 1
     * comes first, followed by one extra button per store foreign currency code. When DEMO_MODE is
     * true, nothing after those buttons is added.
     */
    private static UIResponseEventMessage getPaymentTypes(UIRequestEventMessage message, Store store, Terminal terminal) 
    {
        ArrayList<Mappable> paymentTypes = new ArrayList<>();

        Manager.getOrderManager().getOrderLock().lock();

        try 
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();

            if (order != null)
            {
            	// Boxed Boolean; a null value counts as not in demo mode in the check below.
            	Boolean demoMode = Configuration.getBooleanParam("DEMO_MODE");

        		if (store.isPaymentTypeSupported(1))
                {
            	    paymentTypes.add(getPaymentTypeButton(store, order, 1));

                    if (store.getStoreHistoryForeignCurrencyCodeCount() > 0)
                    {
                        for (String currencyCode: store.getStoreHistoryForeignCurrencyCodes())
                        {
                            paymentTypes.add(getPaymentTypeButton(store, order, 1, currencyCode));
                        }
                    }
                }

        		if (demoMode == null || !demoMode)
        		{
            		if (store.isPaymentTypeSupported(2))
            		{
            		    Button button = getPaymentTypeButton(store, order, 2);
            		    // Type 2 is still listed when supported, but disabled whenever
            		    // Configuration.handleCredit() is false.
            		    button.setDisabled(!Configuration.handleCredit());

                        paymentTypes.add(button);
            		}
	
            		if (store.isPaymentTypeSupported(8))
            		{
            	        paymentTypes.add(getPaymentTypeButton(store, order, 8));
            		}

                    // Since && binds tighter than ||, type 10 needs support, an order type other
                    // than -9, and one of three cases: a payment terminal that supports 10; no
                    // payment terminal but Configuration.supportsAuthorize; or the store listing
                    // no payment terminals from getPaymentTerminals(true, true).
                    if (store.isPaymentTypeSupported(10) && 
        				order.getType() != -9 &&
        				(terminal.getPaymentTerminal() != null && terminal.getPaymentTerminal().supports(10) ||
        				(terminal.getPaymentTerminal() == null && Configuration.supportsAuthorize(store, terminal)) ||
        				!store.getPaymentTerminals(true, true).iterator().hasNext()))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 10));
                    }

                    if (store.isPaymentTypeSupported(3))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 3));
                    }

                    if (store.isPaymentTypeSupported(9))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 9));
                    }

                    if (store.isPaymentTypeSupported(4))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 4));
                    }

                    if (store.isPaymentTypeSupported(11))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 11));
                    }

                    if (store.isPaymentTypeSupported(5))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 5));
                    }

                    if (store.isPaymentTypeSupported(6))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 6));
                    }

                    if (store.isPaymentTypeSupported(7))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 7));
                    }

                    if (store.isPaymentTypeSupported(12))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 12));
                    }

                    if (store.isPaymentTypeSupported(15))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 15));
                    }

                    if (store.isPaymentTypeSupported(13))
                    {
                        paymentTypes.add(getPaymentTypeButton(store, order, 13));
                    }

                    // Only enabled custom types are added, each under its negated id, for example
                    // id 7 becomes code -7, distinct from the positive built-in codes above.
                    for (Iterator i = store.getCustomPaymentTypes().iterator(); i.hasNext();)
                    {
                    	CustomPaymentType customPaymentType = (CustomPaymentType)i.next();

                        if (!customPaymentType.isDisabled())
                        {
                            paymentTypes.add(getPaymentTypeButton(store, order, (int)-customPaymentType.getId()));
                        }
                    }
        		}
            }
        }
        finally
        {
        	Manager.getOrderManager().getOrderLock().unlock();
        }

    	// The reply is built after unlocking, from the list filled while the lock was held.
    	return Application.generateResponseMessage(message, paymentTypes);
    }

    /**
     * Convenience form with no currency code, so the button keeps the plain type id and label.
     */
    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int paymentType) 
    {
        return getPaymentTypeButton(store, order, paymentType, null);
    }

    /**
     * The button id is the currency code for type 1 with a currency, otherwise the type number as
     * text; the label is Payment.getLabel plus " (CODE)" when a code is given. For example, type 1
     * with "EUR" gives id "EUR" and label "<label> (EUR)". Types the switch does not list, such as
     * 13 and the negative custom codes, get no icon here.
     */
    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int paymentType, String currencyCode) 
    {
        String locale = ValvaZa.getResourceBundleLocale();
    	
    	Button button = new Button(
    			(paymentType == 1 && currencyCode != null ? currencyCode : Integer.valueOf(paymentType).toString()), 
    			Payment.getLabel(store, paymentType, locale) + (currencyCode == null ? "" : " (" + currencyCode + ")")
    			);
    	
    	switch (paymentType)
    	{
	    	case 1:
        		button.setIconUrl("cash");
	    		break;

	    	case 2:
        		button.setIconUrl("credit");
	    		break;

	    	case 3:
	    	case 9:
        		button.setIconUrl("debit");
	    		break;

	    	case 4:
	    		button.setIconUrl("gift");
	    		break;

            case 11:
                button.setIconUrl("gift");
                break;

            case 15:
                button.setIconUrl("sacoa");
                break;

            case 5:
	    		button.setIconUrl("coupon");
	    		break;

	    	case 6:
	    		button.setIconUrl("check");
	    		break;

	    	case 7:
	    		button.setIconUrl("bill");
	    		break;

	    	case 8:
	    		button.setIconUrl("credit");
	    		break;

	    	case 12:
	    		button.setIconUrl("room-charge");
                // Room charge is disabled when ROOM_CHARGE_SEND_GROUPS is true and the order
                // already has at least one payment.
                button.setDisabled(Boolean.parseBoolean(store.getParam("ROOM_CHARGE_SEND_GROUPS")) && order.getPaymentCount() != 0);
	    		break;

	    	case 10:
	    		button.setIconUrl("credit");
	    		button.setDisabled(order.getType() == -9);
	    		break;
    	}

    	return button;
    }

    /**
     * Takes the NewPaymentInfo sent by the client for the chosen type, sets which form fields are
     * disabled, and prefills subtotal, gratuity, tip, surcharge and tendered. The amounts come
     * from either one seat or the whole order, then are converted to a foreign currency if one was
     * picked. The same object is returned; with no current order it goes back unchanged.
     */
    private static UIResponseEventMessage selectPaymentType(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception
    { 
    	NewPaymentInfo newPaymentInfo = (NewPaymentInfo)message.getMappable();
    	
		Manager.getOrderManager().getOrderLock().lock();
		
		try
        {
			CustomerOrder order = Manager.getOrderManager().getOrder();

			if (order != null)
            {
	        	long total;
	        	long tax0;
	        	long gratuity;

                total = newPaymentInfo.getOriginalAmount(order);
                tax0 = newPaymentInfo.getOriginalAmountBeforeTax(order);

                gratuity = newPaymentInfo.getOriginalGratuity(order);

        		boolean allowCashTip = Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"));
        		boolean handledByPaymentTerminal = terminal.isSupportedByPaymentTerminal(store, newPaymentInfo.getType());
        		// Manual entry is offered only when the payment terminal handles the type and the
        		// type is 2, 3 or 10.
        		boolean showManualEntry = handledByPaymentTerminal && (
        				newPaymentInfo.getType() == 2 ||
        				newPaymentInfo.getType() == 3 || 
        				newPaymentInfo.getType() == 10);
        		boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));

    			// Each flag below is derived only from the payment type, the store params and the
    			// terminal, so choosing a type again resets all of them.
    			newPaymentInfo.setForceDisabled(newPaymentInfo.getType() != 7 && newPaymentInfo.getType() != 2);
    			newPaymentInfo.setSplitBySeatsDisabled(!seatView);
    			newPaymentInfo.setNumberDisabled(handledByPaymentTerminal || newPaymentInfo.getType() == 1 || 
    					((newPaymentInfo.getType() == 2 || newPaymentInfo.getType() == 10)  && Configuration.handleCreditThroughExternalTerminal()));
    			newPaymentInfo.setNameDisabled(newPaymentInfo.getType() != 7 && !(newPaymentInfo.getType() == 12 && Boolean.parseBoolean(store.getParam("ROOM_NUMBER_ALPHA_NUMERIC"))));
    			// Precedence makes this handled || (((type not 2 or 10) || external) && type not
    			// 5, 3 or 4). For example, type 3 not handled by the terminal gives false, so
    			// expiry stays enabled, while type 1 gives true.
    			newPaymentInfo.setExpDateDisabled(handledByPaymentTerminal || ((newPaymentInfo.getType() != 2 && newPaymentInfo.getType() != 10) || Configuration.handleCreditThroughExternalTerminal()) && newPaymentInfo.getType() != 5 && newPaymentInfo.getType() != 3 && newPaymentInfo.getType() != 4);
    			newPaymentInfo.setManualEntryDisabled(!showManualEntry);
    			// Tendered is locked for -9 orders and for any type other than 1 that the store
    			// does not allow cash back on; the cash buttons below use the same test.
    			newPaymentInfo.setTenderedDisabled(order.getType() == -9 || (newPaymentInfo.getType() != 1 && !store.allowCashBack(newPaymentInfo.getType())));
    			newPaymentInfo.setSubTotalDisabled(false);
    			newPaymentInfo.setCashBack(Payment.showCashBack(store, newPaymentInfo.getType()));
    			newPaymentInfo.setGratuityDisabled(newPaymentInfo.getType() == 10);
    			newPaymentInfo.setTipDisabled(handledByPaymentTerminal || (newPaymentInfo.getType() == 10) ||
    					(newPaymentInfo.getType() == 1 && (newPaymentInfo.getType() != 1 || !allowCashTip)));
    			newPaymentInfo.setSecurityCodeDisabled(handledByPaymentTerminal || (newPaymentInfo.getType() != 2 && newPaymentInfo.getType() != 10) || Configuration.handleCreditThroughExternalTerminal());
    			newPaymentInfo.setInfoDisabled(newPaymentInfo.getForeignCurrencyCode() != null);
    			newPaymentInfo.setCashButtonsDisabled(order.getType() == -9 || (newPaymentInfo.getType() != 1 && !store.allowCashBack(newPaymentInfo.getType())));
    			// Split is locked when a split other than 1 is already set, which needs both split
    			// and splitTotal, or for type 10.
    			newPaymentInfo.setSplitDisabled((newPaymentInfo.getSplit() != null && newPaymentInfo.getSplitTotal() != null && newPaymentInfo.getSplit().intValue() != 1) || newPaymentInfo.getType() == 10);
    			newPaymentInfo.setQrCode(order.getNosherPayUrl(Manager.getTerminal().isKiosk(), false));

				if (newPaymentInfo.getType() != 10 && isCreditOrDebit(newPaymentInfo.getType()))
    			{
    				isCreditOrDebit(newPaymentInfo.getType());
    			}

    			// Card data, name and number are cleared and manual entry reset each time, so
    			// values typed for one type do not carry over to the next.
    			newPaymentInfo.setPaymentCardData(null);
    			newPaymentInfo.setName(null);
    			newPaymentInfo.setNumber(null);
    			newPaymentInfo.setManualEntry(true);
    			
    			// With TS_ROUND_ON_CASH, type 1 in the home currency adds rounding on the total,
    			// plus gratuity unless the store defaults to none, while every other choice
    			// removes rounding. The order is then written and reloaded, so the amounts below
    			// use the rounded order.
    			if (Configuration.getBooleanParam("TS_ROUND_ON_CASH"))
    			{
        			if (newPaymentInfo.getType() == 1 && newPaymentInfo.getForeignCurrencyCode() == null)
        			{
        				CustomerOrder.addRounding(store, Manager.getUser(), total + (!store.noGratuityByDefault(newPaymentInfo.getType()) ? gratuity : 0));
        			}
        			else
        			{
        				CustomerOrder.removeRounding();
        			}
    
        			// Reassigning order matters: the seat split, the amount recomputation and the
        			// totals copied at the end all read this written order.
        			order = writeOrder(message, store, terminal, order.getRemoteId(), new Status());
        			newPaymentInfo.setOrder(new Order(store, order, Manager.getOrderBackupManager()));
    			}
    			
    			// Seat path: gratuityBySeat is the seat's suggested gratuity minus what that seat
    			// already paid in gratuity, and totalBySeat is the absolute seat total minus that
    			// seat's payments.
    			if (newPaymentInfo.getSeat() != null)
    			{
            		Log.p("********** splitOrderBySeats (selectPaymentType) **********");
                    long totalGratuity = order.getGratuitySuggested();
                    long totalGratuityPaid = order.getGratuity();
                    long totalGratuityRemaining;

            		TreeMap orders = Manager.getOrderManager().splitOrderBySeats(order);
            		
            		for (Iterator i = orders.keySet().iterator(); i.hasNext();)
            		{
            			Integer seat = (Integer)i.next();
            			CustomerOrder orderBySeat = (CustomerOrder)orders.get(seat);

            			if (newPaymentInfo.getSeat().equals(seat))
            			{
            				long gratuityBySeat = orderBySeat.getGratuitySuggested() - order.getGratuityBySeat(seat);
            				long totalBySeat = Math.abs(orderBySeat.getTotal()) - order.getAmountPaidBySeat(seat.intValue());

            				// Subtotal before tax is floored at 0, so a seat that is mostly paid
            				// never prefills a negative amount.
            				long seatSubTotal = totalBySeat - orderBySeat.getTax();

    						if (seatSubTotal < 0)
    						{
    							seatSubTotal = 0;
    						}

    	    				totalGratuityRemaining = totalGratuity - totalGratuityPaid;

            				// Gratuity is capped by what is still unpaid for the whole order. For
            				// example, 500 suggested minus 400 paid leaves 100; a seat share of
            				// 150 becomes 100, and nothing remaining gives 0.
            				if (totalGratuityRemaining > 0)
            				{
            					if (totalGratuityRemaining >= gratuityBySeat)
            					{
                 					newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : gratuityBySeat);
            					}
            					else
            					{
            						newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : totalGratuityRemaining);
            					}
            				}
            				else
            				{
            					newPaymentInfo.setGratuity(0L);
            				}

            				if (store.beforeTaxOnly(newPaymentInfo.getType()))
         					{
  	                    		newPaymentInfo.setSubTotal(seatSubTotal);	                    		
	                    	}
	                    	else
	                    	{
	                    		newPaymentInfo.setSubTotal(totalBySeat);	                    		
	            			}
            			}

            			// Every split order is released, matching or not; if no seat matches,
            			// subtotal and gratuity keep the values the client sent.
            			orderBySeat.release();
            		}
    			}
    			else
    			{
        			// Whole-order path: amounts are read again from the order, which may have been
        			// rewritten with rounding above.
        			total = newPaymentInfo.getOriginalAmount(order);
        			tax0 = newPaymentInfo.getOriginalAmountBeforeTax(order);
        			gratuity = newPaymentInfo.getOriginalGratuity(order);

        			if (store.beforeTaxOnly(newPaymentInfo.getType()))
        			{
        				newPaymentInfo.setSubTotal(tax0);
    				}
    				else
    				{
    					newPaymentInfo.setSubTotal(total);
        			}

    				newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : gratuity);

        			// Type 10 prefills CREDIT_AUTH_ONLY_AMOUNT, or 0 when the param is unset, and
        			// zeroes tip and gratuity. The subtotal stays editable only when that amount
        			// is 0. A non-numeric param throws NumberFormatException out of this method.
        			if (newPaymentInfo.getType() == 10)
        			{
            			long amount = 0;

            			if (store.getParam("CREDIT_AUTH_ONLY_AMOUNT") != null)
            			{
            				amount = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
            			}

        				newPaymentInfo.setSurcharge(Payment.calculateSurcharge(store, amount));

        				newPaymentInfo.setSubTotal(amount);
                        newPaymentInfo.setTip(0L);
        				newPaymentInfo.setGratuity(0L);

        				newPaymentInfo.setTenderedDisabled(true);
        				newPaymentInfo.setSubTotalDisabled(amount != 0);
        				newPaymentInfo.setTipDisabled(true);
        				newPaymentInfo.setGratuityDisabled(true);

					}
    			}

    			// Tip is forced to 0 for type 1 whenever ALLOW_CASH_TIP is not true, on both the
    			// seat and whole-order paths.
    			if (newPaymentInfo.getType() == 1 && !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP")))
    			{
                    newPaymentInfo.setTip(0L);
    			}

				// Surcharge is computed only for types 2, 8 and 10, and always from the subtotal
				// as it stands now.
				if (newPaymentInfo.getType() == 2 || newPaymentInfo.getType() == 8 || newPaymentInfo.getType() == 10)
    			{
    				newPaymentInfo.setSurcharge(Payment.calculateSurcharge(store, newPaymentInfo.getSubTotal()));
    			}
    			else
    			{
    				newPaymentInfo.setSurcharge(0L);
    			}

    			if (Payment.showCashBack(store, newPaymentInfo.getType()))
    			{
    				newPaymentInfo.setTendered(0L);
    			}
    			else
    			{
    				// Tendered defaults to the full sum, so subtotal 1000, surcharge 30, gratuity
    				// 0 and tip 100 give 1130. When cash back is shown it starts at 0 instead.
    				newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
    			}

    			// A locked tendered field always goes back as 0, overriding the sum just computed.
    			if (newPaymentInfo.isTenderedDisabled())
    			{
    				newPaymentInfo.setTendered(0L);
    			}

                // For type 1 with a foreign currency, subtotal, gratuity and tip are each
                // converted at the store rate, tendered becomes their converted sum, and surcharge
                // is cleared. This runs last, so it replaces the home-currency tendered set above.
                if (newPaymentInfo.getType() == 1 && newPaymentInfo.getForeignCurrencyCode() != null)
                {
                	Long exchangeRate = store.getExchangeRate(newPaymentInfo.getForeignCurrencyCode());
    			
                    long foreignCurrencySubTotal = Payment.exchangeToForeignCurrency(exchangeRate, newPaymentInfo.getSubTotal());
                    long foreignCurrencyGratuity = Payment.exchangeToForeignCurrency(exchangeRate, newPaymentInfo.getGratuity());
                    long foreignCurrencyTip = Payment.exchangeToForeignCurrency(exchangeRate, newPaymentInfo.getTip());

                    newPaymentInfo.setTendered(foreignCurrencySubTotal + foreignCurrencyGratuity + foreignCurrencyTip);
                    newPaymentInfo.setSubTotal(foreignCurrencySubTotal);
                    newPaymentInfo.setGratuity(foreignCurrencyGratuity);
                    newPaymentInfo.setTip(foreignCurrencyTip);
                    newPaymentInfo.setSurcharge(0L);
                }

    			// Order totals and the tip and gratuity flags are copied after every change, so
    			// they reflect any rounding written earlier.
    			newPaymentInfo.setOrderTotal(order.getTotal());
                newPaymentInfo.setOrderTaxTotal(order.getTax());
                newPaymentInfo.setOrderCompTotal(order.getCompTotal());
                newPaymentInfo.setOrderDiscountTotal(order.getDiscountTotal());
                newPaymentInfo.setTipAndGratuityBeforeCompAndDisc(order.isTipAndGratuityBeforeCompAndDisc());
                newPaymentInfo.setTipAndGratuityAfterTax(order.isTipAndGratuityAfterTax());
            }
        }
    	finally
    	{
    		Manager.getOrderManager().getOrderLock().unlock();
    	}

		return Application.generateResponseMessage(message, newPaymentInfo);
	}

    /**
     * Returns one SeatInfo per seat, in the ascending key order of the TreeMap, each flagged as
     * settled when the absolute seat total minus that seat's payments is exactly 0. For example, a
     * total of 1200 with 1200 paid is true, while an overpaid seat gives a negative value and so
     * false. Each split order is released after use.
     */
    private static UIResponseEventMessage getSeatInfo(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception
    {
        ArrayList<Mappable> seatInfo = new ArrayList<>();

        Manager.getOrderManager().getOrderLock().lock();

        try
        {
			CustomerOrder order = Manager.getOrderManager().getOrder();

			if (order != null)
            {
        		TreeMap orders = Manager.getOrderManager().splitOrderBySeats(order);
        		
        		for (Iterator i = orders.keySet().iterator(); i.hasNext();)
        		{
        			Integer seat = (Integer)i.next();
        			CustomerOrder orderBySeat = (CustomerOrder)orders.get(seat);

        			seatInfo.add(new SeatInfo(seat.intValue(), Math.abs(orderBySeat.getTotal()) - order.getAmountPaidBySeat(seat.intValue()) == 0));

        			orderBySeat.release();
        		}
            }
        }
        finally
        {
        	Manager.getOrderManager().getOrderLock().unlock();
        }

		return Application.generateResponseMessage(message, seatInfo);
    }
    
}
