package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Status;
import java.util.StringTokenizer;

/**
 * Routes requests under api/ui/orders, as listed in the path comments in handleRequest.
 */
public class OrderRest extends CustomerOrderRest {

    public static final int REGULAR_VIEW = 0;
    public static final int GROUP_VIEW = 1;
    public static final int ELAPSED_VIEW = 2;
    public static final int COURSE_VIEW = 3;

    /**
     * Routes one UI request using the path tokens left in tokens and the HTTP method. A route sets
     * response only when both the path shape and the method match. Anything else leaves response
     * null, and that null is what the caller receives. Extra tokens after a complete route are
     * usually ignored, except where a branch checks that none remain.
     */
    public static UIResponseEventMessage handleRequest(final UIRequestEventMessage request, final Store store, 
        final Terminal terminal, final StringTokenizer tokens) throws Exception {
        UIResponseEventMessage response = null;
        if (tokens.hasMoreElements()) {
            // First token is either a list keyword or an order id
            String id = tokens.nextToken();
            // Fixed keywords are tested before the token is taken as an order id. An order whose
            // id equals one of these words, such as "open" or "cancel", can only reach the keyword
            // route, never the {orderId} routes below.
            switch (id) {
                case "open": 
                    if (request.isGet()) {
                        // api/ui/orders/open
                        response = orderList(request, store, false, null, false, true, false, true);
                    }
                    break;
                case "closed":
                    if (request.isGet()) {
                        // api/ui/orders/closed
                        response = orderList(request, store, true, null, false, true, false);
                    }
                    break;
                case "cancel":
                    if (request.isGet()) {
                        // api/ui/orders/cancel
                        response = cancel(request, store, terminal);
                    }
                    break;
                case "customer":
                    // A customer keyword with no id returns null.
                    if (tokens.hasMoreTokens()) {
                        if (request.isGet()) {
                            // api/ui/orders/customer/{customerId}
                            response = getCustomerOrders(request, store, terminal, tokens.nextToken());
                        }
                    }
                    break;
                case "workingOrder":
                    if (request.isGet()) {
                        // api/ui/orders/workingOrder
                        response = getWorkingOrder(request, store);
                    }
                    break;
                // The id-less deposit and checkOut routes need POST and take no order id. The
                // {orderId}/deposit route below passes one.
                case "deposit":
                    if (request.isPost()) {
                        // api/ui/orders/deposit
                        response = addDeposit(request, store, terminal);
                    }
                    break;
                case "checkOut":
                    if (request.isPost()) {
                        // api/ui/orders/checkOut
                        response = checkOutNewOrder(request, store, terminal);
                    }
                    break;
                case "areaLayout":
                    if (request.isGet()) {
                        // api/ui/orders/areaLayout
                        response = orderList(request, store, false, null, false, false, false);
                    }
                    break;
                case "withPayments":
                    if (request.isGet()) {
                        // api/ui/orders/withPayments
                        response = orderList(request, store, null, true, false, true, true);
                    }
                    break;
                case "nosherHomePay":
                    if (tokens.hasMoreTokens()) {
                        if (request.isGet()) {
                            // api/ui/orders/nosherHomePay/{orderId}
                            response = nosherHomePay(request, store, terminal, tokens.nextToken());
                        }
                    }
                    break;
                case "checkOutNextQS":
                    if (tokens.hasMoreTokens()) {
                       if (request.isGet()) {
                           // api/ui/orders/checkOutNextQS/{orderId}
                           response = checkOutNextQS(request, store, terminal, tokens.nextToken());
                       }
                    }
                    break;
                case "checkOutByBarCode":
                    if (request.isGet()) {
                        // The bar code token is required; without it the route returns null.
                        if (tokens.hasMoreTokens()) {
                            // api/ui/orders/checkOutByBarCode
                            response = checkOutByBarCode(request, store, terminal, tokens.nextToken());
                        }
                    }
                    break;
                case "mergeable":
                    if (request.isGet()) {
                        // api/ui/orders/mergeable
                        response = orderList(request, store, false, false, false, true, true);
                    }
                    break;
                case "moveItems":
                    if (request.isGet()) {
                        // api/ui/orders/moveItems
                        response = orderList(request, store, false, null, false, true, true);
                    }
                    break;                    
                // No method check: a request with any method on reprintLast is routed.
                case "reprintLast":
                    // api/ui/orders/reprintLast
                    response = reprintLast(request, store, terminal);
                    break;
                default:
                    // From here on the token is an order id. With nothing after it, the id alone
                    // addresses the order itself; otherwise the next token picks the sub-resource.
                    if (tokens.hasMoreElements()) {
                        // StringTokenizer.hasMoreElements returns the same as hasMoreTokens, so
                        // the two are used interchangeably throughout. Branches check one of them
                        // before calling nextToken, which throws NoSuchElementException when no
                        // token remains.
                        switch (tokens.nextToken()) {
                            case "printBySeat": 
                                if (request.isPost()) {
                                    // api/ui/orders/{orderId}/printBySeat
                                    response = printBySeats(request, store, terminal, id);
                                }
                                break;

                            case "printPayment":
                                if (request.isPost()) {
                                    // api/ui/orders/{orderId}/printPayment
                                    response = printPayment(request, store, terminal, id);
                                }
                                break;
                            case "print":
                                if (request.isPost()) {
                                    // api/ui/orders/{orderId}/print
                                    response = printOrder(request, store, terminal, id, true);
                                }
                                break;
                            case "taxExempt":
                                // With a trailing taxId only PUT is routed. Without one, GET, POST
                                // and DELETE each go to a different handler.
                                if (tokens.hasMoreElements()) {
                                    if (request.isPut()) {
                                        // api/ui/orders/{orderId}/taxExempt/{taxId}
                                        response = taxExemptSelections(request, store, id, tokens.nextToken());
                                    }
                                } else {
                                    if (request.isGet()) {
                                        // api/ui/orders/{orderId}/taxExempt
                                        response = getOrderTaxes(request, store, terminal, id);
                                    } else if (request.isPost()) {
                                        // api/ui/orders/{orderId}/taxExempt
                                        response = getSelectionTaxes(request, store, id);
                                    } else if (request.isDelete()) {
                                        // api/ui/orders/{orderId}/taxExempt
                                        response = removeTaxExemptSelections(request, store, id);
                                    }
                                }
                                break;                           
                            case "selection":
                                if (tokens.hasMoreElements()) {
                                    String itemId = tokens.nextToken();
                                    // "properties" is checked before the token is treated as a
                                    // selection id, so a selection whose id is "properties" cannot
                                    // reach the routes that follow.
                                    if (itemId.equals("properties")) {
                                        // api/ui/orders/{orderId}/selection/properties
                                        if (request.isPost()) {
                                            response = getSelectionsMenu(request, store, id, null, null);
                                        }
                                    } else if (tokens.hasMoreElements()) {
                                        // Picks the action on a selection; an unknown action
                                        // returns null.
                                        switch (tokens.nextToken()) {
                                            case "sideSelection":
                                                if (tokens.hasMoreElements()) {
                                                    String sideId = tokens.nextToken();
                                                    if (tokens.hasMoreElements()) {
                                                        switch (tokens.nextToken()) {
                                                            case "increment":
                                                                if (request.isGet()) {
                                                                    // api/ui/orders/{orderId}/selection/{selectionId}/sideSelection/{selectionId}/increment
                                                                    response = incrementSideSelection(request, store, terminal, id, itemId, sideId, 1);
                                                                }
                                                                break;
                                                            case "decrement":
                                                                if (request.isDelete()) {
                                                                    // api/ui/orders/{orderId}/selection/{selectionId}/sideSelection/{selectionId}/decrement
                                                                    response = decrementSideSelection(request, store, terminal, id, itemId, sideId, false, 1);
                                                                }
                                                                break;
                                                            case "quantity":
                                                                if (tokens.hasMoreElements()) {
                                                                    if (request.isGet()) {
                                                                        // api/ui/orders/{orderId}/selection/{selectionId}/sideSelection/{selectionId}/quantity/{quantity}
                                                                        response = quantitySideSelection(request, store, terminal, id, itemId, sideId, tokens.nextToken());
                                                                    }
                                                                }
                                                                break;
                                                            case "properties":
                                                                // properties here, like finalize, canComment,
                                                                // duplicate and similar actions, must be the last
                                                                // segment. A further token makes the route match
                                                                // nothing.
                                                                if (!tokens.hasMoreElements()) {
                                                                    if (request.isGet()) {
                                                                        // api/ui/orders/{orderId}/selection/{selectionId}/sideSelection/{selectionId}/properties
                                                                        response = getSideSelectionMenu(request, store, id, null, itemId, sideId);
                                                                    }
                                                                }
                                                                break;
                                                        }
                                                    } else {
                                                        // A DELETE on the side selection itself passes true
                                                        // and a null count, where the decrement route passes
                                                        // false and 1.
                                                        if (request.isDelete()) {
                                                            // api/ui/orders/{orderId}/selection/{selectionId}/sideSelection/{selectionId}
                                                            response = decrementSideSelection(request, store, terminal, id, itemId, sideId, true, null);
                                                        }
                                                    }
                                                }
                                                break;
                                            case "redeemLoyalty":
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/redeemLoyalty/{selection}
                                                        response = redeemLoyaltySelection(request, store, terminal, id, itemId, tokens.nextToken());
                                                    }
                                                }
                                                break;
                                            case "quantity":
                                                // The quantity token is passed on as a string,
                                                // unparsed here.
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/quantity/{quantity}
                                                        response = quantitySelection(request, store, terminal, id, itemId, tokens.nextToken());
                                                    }
                                                }

                                                break;
                                            case "finalize":
                                                if (!tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/finalize
                                                        response = finalizeSelection(request, store, terminal, id, itemId);
                                                    }
                                                }
                                                break;
                                            case "canComment":
                                                if (!tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/canComment
                                                        response = canComment(request, store, terminal, id, itemId);
                                                    }
                                                }
                                                break;
                                            case "weightManual":
                                                if (tokens.hasMoreElements()) {
                                                    // weightManual and weight reach the same handler and
                                                    // differ only in the trailing flag, which is true
                                                    // for weightManual.
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/weightManual/{weight}
                                                        response = weightSelection(request, store, terminal, id, itemId, tokens.nextToken(), true);
                                                    }
                                                }                             
                                                break;
                                            case "weight":
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/weight/{weight}
                                                        response = weightSelection(request, store, terminal, id, itemId, tokens.nextToken(), false);
                                                    }
                                                }                             
                                                break;     
                                            case "duplicate":
                                                if (!tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/duplicate
                                                        response = duplicateSelection(request, store, terminal, id, itemId);
                                                    }
                                                }
                                                break;                                        
                                            case "selection":
                                                if (!tokens.hasMoreElements()) {
                                                    if (request.isPut()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/selection
                                                        response = addRemoveSelections(request, store, terminal, id, itemId);
                                                    }
                                                }
                                                break;
                                            case "preparation":
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/preparation/{preparationId}
                                                        response = getSelectionPreparationGroupByPreparation(request, store, id, itemId, tokens.nextToken());
                                                    }                                                    
                                                } else {
                                                    if (request.isPut()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/preparation
                                                        response = addRemovePreparations(request, store, terminal, id, itemId);
                                                    }                                                    
                                                }
                                                break;
                                            case "preparationGroup":
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/preparationGroup/{preparationGroupId}
                                                        response = getSelectionPreparationGroup(request, store, id, itemId, tokens.nextToken());
                                                    }
                                                }
                                                break;
                                            case "price":
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        String priceId = tokens.nextToken();
                                                        if (tokens.hasMoreElements()) {
                                                            // api/ui/orders/{orderId}/selection/{selectionId}/price/{priceId}/{alteration}/{amount}
                                                            response = priceSelection(request, store, terminal, id, itemId, priceId, tokens.nextToken(), tokens.nextToken());
                                                        } else {
                                                            // api/ui/orders/{orderId}/selection/{selectionId}/price/{priceId}
                                                            response = priceSelection(request, store, terminal, id, itemId, priceId, priceId, null);
                                                        }
                                                    }
                                                }
                                                break;
                                            case "print":
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/print/{printerId}
                                                        response = printSelection(request, store, terminal, id, itemId, tokens.nextToken());
                                                    }
                                                }
                                                break;
                                            case "multiply":
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/multiply/{multiplier}
                                                        response = multiplySelection(request, store, terminal, id, itemId, tokens.nextToken());
                                                    }
                                                }
                                                break;
                                            case "additionalIngredient":
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/additionalIngredient/{ingredient}
                                                        response = addAdditionalIngredient(request, store, id, itemId, tokens.nextToken());
                                                    }
                                                }
                                                break;
                                            case "comment":
                                                if (!tokens.hasMoreElements()) {
                                                    if (request.isPut()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/comment
                                                        response = commentSelection(request, store, terminal, id, itemId);
                                                    }
                                                }
                                                break;                                           
                                            case "isSingleSelect":                                                  
                                                if (!tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/isSingleSelect
                                                        response = isSingleSelect(request, store, terminal, id, itemId);
                                                    }
                                                }
                                                break;
                                            case "comboGroup":
                                                if (tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/selection/{selectionId}/comboGroup/{comboGroupId}
                                                        response = getSelectionComboGroup(request, store, id, itemId, tokens.nextToken());
                                                    }
                                                }
                                                break;
                                            case "ingredient":
                                                if (tokens.hasMoreElements()) {
                                                    String ingredientId = tokens.nextToken();
                                                    if (tokens.hasMoreElements()) {
                                                        String modifier = tokens.nextToken();
                                                        // Only a GET with modifier "menu" reaches the
                                                        // ingredient menu. Every other modifier is handed to
                                                        // addIngredient as given, with no method check.
                                                        if (modifier.equals("menu") && request.isGet()) {
                                                            // api/ui/orders/{orderId}/selection/{selectionId}/ingredient/{ingredientId}/menu
                                                            response = modifyIngredientMenu(request, store, id, itemId, ingredientId);
                                                        } else {
                                                            // api/ui/orders/{orderId}/selection/{selectionId}/ingredient/{ingredientId}/{modifier|noMenu}
                                                            response = addIngredient(request, store, id, itemId, ingredientId, modifier);
                                                        }
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                } else {
                                    if (request.isPost()) {
                                        // api/ui/orders/{orderId}/selection
                                        response = addSelection(request, store, terminal, id);
                                    }
                                }
                                break;
                            // With no further token, GET lists comps, POST goes to
                            // getOrderSelectionsComps and DELETE clears with both ids null.
                            case "comp":
                                if (tokens.hasMoreElements()) {
                                    String itemId = tokens.nextToken();
                                    // "open" is reserved here. comp/open/{selectionId} puts the id
                                    // in the selection slot with a null item, while comp/{itemId}
                                    // puts it in the item slot with a null selection. An item
                                    // whose id is "open" cannot be addressed.
                                    if (itemId.equals("open")) {
                                        if (tokens.hasMoreElements()) {
                                            if (request.isPut()) {
                                                // api/ui/orders/{orderId}/comp/open/{selectionId}
                                                response = addRemoveOrderSelectionsComp(request, store, id, null, tokens.nextToken());
                                            }
                                        }
                                    } else {
                                        if (request.isPut()) {
                                            // api/ui/orders/{orderId}/comp/{itemId}
                                            response = addRemoveOrderSelectionsComp(request, store, id, itemId, null);
                                        }
                                    }
                                } else {
                                    if (request.isGet()) {
                                        // api/ui/orders/{orderId}/comp
                                        response = getOrderComps(request, store, id);
                                    } else if (request.isPost()) {
                                        // api/ui/orders/{orderId}/comp
                                        response = getOrderSelectionsComps(request, store, id);
                                    } else if (request.isDelete()) {
                                        // api/ui/orders/{orderId}/comp
                                        response = addRemoveOrderSelectionsComp(request, store, id, null, null);
                                    }
                                }
                                break;
                            case "increment":
                                if (request.isPut()) {
                                    // api/ui/orders/{orderId}/increment
                                    response = incrementSelections(request, store, terminal, id);
                                }
                                break;                          
                            // No method check here, unlike the id-less cancel route above, which
                            // needs GET.
                            case "cancel":
                                // api/ui/orders/{orderId}/cancel
                                response = cancel(request, store, terminal, id);
                                break;
                            case "checkIn":
                                if (request.isGet() || request.isPost()) {
                                    // api/ui/orders/{orderId}/checkIn
                                    response = checkIn(request, store, terminal, id);
                                }
                                break;
                            case "checkOut":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/checkOut
                                    response = checkOut(request, store, terminal, id, false);
                                }
                                break;
                            case "checkOutNoReOpen":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/checkOutNoReOpen
                                    response = checkOut(request, store, terminal, id, true);
                                }
                                break;
                            case "checkOutNewOrder":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/checkOutNewOrder
                                    response = checkOutNewOrder(request, store, terminal, id);
                                }
                                break;
                            case "clear":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/clear
                                    response = clear(request, store, terminal, id);
                                }
                                break;
                            case "close":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/close
                                    response = close(request, store, terminal, id);
                                }
                                break;
                            case "charity":
                                if (tokens.hasMoreElements()) {
                                    // A charity id without an amount returns null. With both, the
                                    // amount token is passed on as a string.
                                    String charitySelectionId = tokens.nextToken();
                                    if (tokens.hasMoreTokens()) {
                                        if (request.isGet()) {
                                            // api/ui/orders/{orderId}/charity/{charitySelectionId}/{dollarAmount}
                                            response = addDonation(request, store, terminal, id, charitySelectionId, tokens.nextToken());
                                        }
                                    }
                                } else {
                                    if (request.isGet()) {
                                        // api/ui/orders/{orderId}/charity
                                        response = getCharities(request, store, id);
                                    }
                                }
                                break;
                            case "deliveryCharge":
                                if (tokens.hasMoreElements()) {
                                    String itemId = tokens.nextToken();
                                    if (tokens.hasMoreTokens()) {
                                        String keyword = tokens.nextToken();
                                        // Only the keyword "zone" followed by a zone token is
                                        // routed. Any other keyword, or "zone" with nothing after
                                        // it, returns null. The zone form has no method check,
                                        // while the plain form needs GET.
                                        if (keyword.equals("zone")) {
                                            if (tokens.hasMoreTokens()) {
                                                // api/ui/orders/{orderId}/deliveryCharge/{itemId}/zone/{zone}
                                                response = addDeliveryCharge(request, store, terminal, id, itemId, tokens.nextToken());
                                            }
                                        }
                                    } else {
                                        if (request.isGet()) {
                                            // api/ui/orders/{orderId}/deliveryCharge/{itemId}
                                            response = addDeliveryCharge(request, store, terminal, id, itemId, null);
                                        }                                               
                                    }
                                }
                                break;
                            case "discount":
                                if (tokens.hasMoreElements()) {
                                    // The discount id is consumed only inside the matching method
                                    // branch. POST goes to addOrderDiscount and DELETE to
                                    // removeOrderDiscount, while GET with no id lists discounts.
                                    if (request.isPost()) {
                                        // api/ui/orders/{orderId}/discount/{discountId}
                                        response = addOrderDiscount(request, store, terminal, id, tokens.nextToken());
                                    } else if (request.isDelete()) {
                                        // api/ui/orders/{orderId}/discount/{discountId}
                                        response = removeOrderDiscount(request, store, terminal, id, tokens.nextToken());
                                    }
                                } else {
                                    if (request.isGet()) {
                                        // api/ui/orders/{orderId}/discount
                                        response = getOrderDiscounts(request, store, id);
                                    }
                                }
                                break;
                            case "hold":
                                if (tokens.hasMoreElements()) {
                                    if (request.isPut()) {
                                        // api/ui/orders/{orderId}/hold/{hold}
                                        response = setHoldSelections(request, store, terminal, id, tokens.nextToken());
                                    }
                                }
                                break;
                            case "seat":
                                if (tokens.hasMoreElements()) {
                                    if (request.isPut()) {
                                        // api/ui/orders/{orderId}/seat/{seat}
                                        response = setSeatSelections(request, store, terminal, id, tokens.nextToken());
                                    }
                                }
                                break;
                            case "course":
                                if (tokens.hasMoreElements()) {
                                    if (request.isPut()) {
                                        // api/ui/orders/{orderId}/course/{course}
                                        response = setCourseSelections(request, store, terminal, id, tokens.nextToken());
                                    }
                                }
                                break;
                            case "isSendable":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/isSendable
                                    response = isSendable(request, store, terminal, id);
                                }
                                break;
                            case "isUpdated":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/isUpdated
                                    response = isUpdated(request, id);
                                }
                                break;
                            case "payCash":
                                // No method check. The amount segment is optional and is null when
                                // absent.
                                if (tokens.hasMoreElements()) {
                                    // api/ui/orders/{orderId}/payCash/{amount}
                                    response = payCash(request, store, terminal, id, tokens.nextToken());
                                } else {
                                    // api/ui/orders/{orderId}/payCash
                                    response = payCash(request, store, terminal, id, null);
                                }
                                break;
                            case "payCreditAutoProcess":
                                if (request.isPost()) {
                                    // api/ui/orders/{orderId}/payCreditAutoProcess
                                    response = payCreditAutoProcess(request, store, terminal, id);
                                }
                                break;
                            case "switchPricing":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/switchPricing/{switchId}
                                    response = switchPricing(request, store, id, tokens.nextToken());
                                }
                                break;
                            case "paymentInfo":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/paymentInfo
                                    response = getPaymentInfo(request, store, terminal, id);
                                }
                                break;
                            case "properties":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/properties
                                    response = getOrderPropertiesMenu(request, store, id);
                                }
                                break;
                            case "paymentType":
                                if (request.isPost()) {
                                    // api/ui/orders/{orderId}/paymentType
                                    response = selectPaymentType(request, store, terminal);
                                }
                                break;
                            case "paymentTypes":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/paymentTypes
                                    response = getPaymentTypes(request, store, terminal);
                                }
                                break;
                            case "toggleFireHold":
                                if (request.isPut()) {
                                    // api/ui/orders/{orderId}/toggleFireHold
                                    response = toggleFireHoldSelections(request, store, terminal, id, false);
                                }
                                break;
                            case "deposit":
                                if (request.isPost()) {
                                    // api/ui/orders/{orderId}/deposit
                                    response = addDeposit(request, store, terminal, id);
                                }
                                break;
                            case "indefiniteHold":
                                if (request.isPut()) {
                                    // api/ui/orders/{orderId}/indefiniteHold
                                    response = toggleFireHoldSelections(request, store, terminal, id, true);
                                }
                                break;
                            case "seatInfo":
                                if (request.isPost()) {
                                    // api/ui/orders/{orderId}/seatInfo
                                    response = getSeatInfo(request, store, terminal);
                                }
                                break;
                            case "writeOrder":
                                if (request.isGet() || request.isPost()) {
                                    // api/ui/orders/{orderId}/writeOrder
                                    Status status = new Status();
                                    // writeOrder fills in status. On success the returned order is
                                    // wrapped in an Order view built with the order backup
                                    // manager. On failure the status itself is sent back and o is
                                    // not used.
                                    CustomerOrder o = writeOrder(request, store, terminal, id, status);
                                    if (status.isSuccess()) {
                                        response = Application.generateResponseMessage(request, new Order(store, o, Manager.getOrderBackupManager()));
                                    } else {
                                        response = Application.generateResponseMessage(request, status);
                                    }
                                }
                                break;
                            case "writeOrderToServer":
                                if (request.isGet() || request.isPost()) {
                                    // api/ui/orders/{orderId}/writeOrderToServer
                                    Status status = new Status();
                                    // Same success and failure handling as writeOrder, with its
                                    // own fresh Status.
                                    CustomerOrder o = writeOrderToServer(request, store, terminal, id, status);
                                    if (status.isSuccess()) {
                                        response = Application.generateResponseMessage(request, new Order(store, o, Manager.getOrderBackupManager()));
                                    } else {
                                        response = Application.generateResponseMessage(request, status);
                                    }
                                }
                                break;
                            case "decrement":
                                if (request.isDelete()) {
                                    // api/ui/orders/{orderId}/decrement
                                    response = decrementSelections(request, store, id);
                                }
                                break;
                            case "split":
                                if (tokens.hasMoreElements()) {
                                    String keyword = tokens.nextToken();
                                    if (request.isPost()) {
                                        // The keyword sets the two flags: validate gives (true,
                                        // false), send gives (false, false) and print gives
                                        // (false, true). Any other keyword, or a method other than
                                        // POST, returns null.
                                        if (keyword.equals("validate")) {
                                            // api/ui/orders/{orderId}/split/validate
                                            response = splitOrder(request, store, terminal, id, true, false);
                                        } else if (keyword.equals("send")) {
                                            // api/ui/orders/{orderId}/split/send
                                            response = splitOrder(request, store, terminal, id, false, false);
                                        } else if (keyword.equals("print")) {
                                            // api/ui/orders/{orderId}/split/print
                                            response = splitOrder(request, store, terminal, id, false, true);
                                        }
                                    }
                                }
                                break;
                            case "archived":
                                if (tokens.hasMoreElements()) {
                                    String keyword = tokens.nextToken();
                                    if (keyword.equals("print")) {
                                        if (request.isPost()) {
                                            // api/ui/orders/{orderId}/archived/print
                                            response = printArchivedOrder(request, store, terminal, id);
                                        }
                                    } else if (keyword.equals("printPayment")) {
                                        if (request.isPost()) {
                                            // api/ui/orders/{orderId}/archived/printPayment
                                            response = printArchivedPayment(request, store, terminal, id);
                                        }
                                    } else if (keyword.equals("paymentInfo")) {
                                        // api/ui/orders/{orderId}/archived/paymentInfo, GET only.
                                        // Any other keyword after archived returns null.
                                        if (request.isGet()) {
                                            response = getArchivedPaymentInfo(request, store, id);
                                        }
                                    }
                                } else {
                                    if (request.isGet()) {
                                        // api/ui/orders/{orderId}/archived
                                        response = getArchivedOrder(request, store, id);
                                    }
                                }
                                break;
                            case "merge":
                                if (tokens.hasMoreElements()) {
                                    if (request.isGet()) {
                                        // api/ui/orders/{orderId}/merge/{mergeId}
                                        response = mergeOrder(request, store, terminal, id, tokens.nextToken());
                                    }
                                }
                                break;
                            case "printKitchenInstruction":
                                if (request.isPost()) {
                                    // api/ui/orders/{orderId}/printKitchenInstruction
                                    response = printKitchenInstruction(request, store, terminal, id);
                                }
                                break;
                            case "toolsMenu":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/toolsMenu
                                    response = getToolsMenu(request, store, id);
                                }
                                break;
                            case "move":
                                if (tokens.hasMoreElements()) {
                                    // The number of tokens after "move" picks the form. One token
                                    // moves selections with PUT; two or three move the order with
                                    // GET. The segment named {request} in the comment below is a
                                    // path token, not the request object.
                                    String target = tokens.nextToken();
                                    if (tokens.hasMoreTokens()) {
                                        String targetOrderId = tokens.nextToken();
                                        if (tokens.hasMoreTokens()) {
                                            if (request.isGet()) {
                                                // api/ui/orders/{orderId}/move/{target}/{targetOrderId}/{request}
                                                response = moveOrder(request, store, terminal, id, target, targetOrderId, tokens.nextToken());
                                            }
                                        } else {
                                            if (request.isGet()) {
                                                // api/ui/orders/{orderId}/move/{target}/{targetOrderId}
                                                response = moveOrder(request, store, terminal, id, target, targetOrderId);
                                            }
                                        }
                                    } else {
                                        if (request.isPut()) {
                                            // api/ui/orders/{orderId}/move/{target}
                                            response = moveSelections(request, store, terminal, id, target);
                                        }
                                    }
                                }
                                break;
                            case "reOrder":
                                if (tokens.hasMoreTokens()) {
                                    if (request.isGet()) {
                                        // api/ui/orders/{orderId}/reOrder/{archivedId}
                                        response = reOrder(request, store, terminal, id, tokens.nextToken());
                                    }
                                }
                                break;
                            case "increasePrice":
                                if (tokens.hasMoreTokens()) {
                                    if (request.isGet()) {
                                        // api/ui/orders/{orderId}/increasePrice/{increasePriceId}
                                        response = increasePrice(request, store, id, tokens.nextToken());
                                    }
                                }
                                break;
                            case "recipeGroup": 
                                if (tokens.hasMoreElements()) {
                                    String recipeGroupId = tokens.nextToken();
                                    if (tokens.hasMoreElements()) {
                                        // Unlike selection, a recipe group id with no action after
                                        // it matches nothing and returns null.
                                        switch (tokens.nextToken()) {
                                            case "properties":
                                                if (!tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/properties
                                                        response = getRecipeGroupSelectionMenu(request, store, id, recipeGroupId);
                                                    }
                                                }
                                                break;
                                            case "increment":
                                                if (!tokens.hasMoreElements()) {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/increment
                                                        response = incrementRecipeGroupSelection(request, store, terminal, id, recipeGroupId);
                                                    }
                                                }
                                                break;
                                            case "decrement":
                                                if (!tokens.hasMoreElements()) {
                                                    if (request.isDelete()) {
                                                        // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/decrement
                                                        response = decrementRecipeGroupSelection(request, store, id, recipeGroupId);
                                                    }
                                                }
                                                break;
                                            case "taxExempt":
                                                // A GET with a trailing taxId goes to
                                                // taxExemptRecipeGroupSelection, and a GET without
                                                // one lists taxes. At order level the taxId form
                                                // needs PUT instead. DELETE ignores any trailing
                                                // token.
                                                if (request.isGet()) {
                                                    if (tokens.hasMoreElements()) {
                                                        // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/taxExempt/{taxId}
                                                        response = taxExemptRecipeGroupSelection(request, store, id, recipeGroupId, tokens.nextToken());
                                                    } else {
                                                        // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/taxExempt
                                                        response = getRecipeGroupSelectionTaxes(request, store, id, recipeGroupId);
                                                    }
                                                } else if (request.isDelete()) {
                                                    // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/taxExempt
                                                    response = removeTaxExemptRecipeGroupSelection(request, store, id, recipeGroupId);
                                                }
                                                break;
                                            case "comp":
                                                if (tokens.hasMoreElements()) {
                                                    String itemId = tokens.nextToken();
                                                    if (itemId.equals("open")) {
                                                        if (tokens.hasMoreElements()) {
                                                            if (request.isPut()) {
                                                                // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/comp/open/{selectionId}
                                                                response = addRemoveOrderRecipeGroupSelectionComp(request, store, id, null, tokens.nextToken(), recipeGroupId);
                                                            }
                                                        }
                                                    } else {
                                                        if (request.isPut()) {
                                                            // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/comp/{itemId}
                                                            response = addRemoveOrderRecipeGroupSelectionComp(request, store, id, itemId, null, recipeGroupId);
                                                        }
                                                    }
                                                } else {
                                                    if (request.isGet()) {
                                                        // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/comp
                                                        response = getOrderRecipeGroupComps(request, store, id, recipeGroupId);
                                                    } else if (request.isDelete()) {
                                                        // api/ui/orders/{orderId}/recipeGroup/{recipeGroupId}/comp
                                                        response = addRemoveOrderRecipeGroupSelectionComp(request, store, id, null, null, recipeGroupId);
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                }
                                break;
                            case "fromServer":
                                if (request.isGet()) {
                                    // api/ui/orders/{orderId}/fromServer
                                    response = getOrderFromServer(request, store, id);
                                }
                                break;
                            // An unknown sub-resource after an order id returns null.
                            default:
                                break;
                        }
                    } else {
                        // The bare order id: GET reads the order, PUT updates it and DELETE goes
                        // to removeSelections.
                        if (request.isGet()) {
                            // api/ui/orders/{orderId}
                            response = getOrder(request, store, id);
                        } else if (request.isPut()) {
                            // api/ui/orders/{orderId}
                            response = updateOrder(request, store, terminal, id);
                        } else if (request.isDelete()) {
                            // api/ui/orders/{orderId}
                            response = removeSelections(request, store, terminal, id);
                        }
                    }
                    
                    break;
            }
        } else {
            // No tokens at all lists orders, and only for GET.
            if (request.isGet()) {
                // api/ui/orders
                response = orderList(request, store, null, null, false, false, false);
            }
        }
        
        // null here means no route matched both the path and the method.
        return response;
    }

}
