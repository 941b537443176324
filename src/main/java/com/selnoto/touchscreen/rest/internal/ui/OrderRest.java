package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.charts.util.ColorUtil;
import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.Charity;
import com.selnoto.ComboItem;
import com.selnoto.Contact;
import com.selnoto.CustomPaymentType;
import com.selnoto.Ingredient;
import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.PreparationGroup;
import com.selnoto.Section;
import com.selnoto.Selection;
import com.selnoto.Tax;
import com.selnoto.TimeBasedSelection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.layout.AreaLocation;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AdditionalIngredient;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Comp;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerClient;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderDiscount;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.Discount;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.OrderClient;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.PrinterManager;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RecipeGroup;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SideItem;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.TaxAdjustmentSelection;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.touchscreen.ui.KitchenInstruction;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.OrderPropertiesMenu;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.touchscreen.ui.SeatInfo;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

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

    /**
     * Merges sourceRemoteId into the checked-out order, which must be targetRemoteId. The
     * checked-out order is saved first, and if that fails its status is returned and no merge
     * happens.
     */
    private static UIResponseEventMessage mergeOrder(UIRequestEventMessage message, final Store store, final Terminal terminal,
        final String targetRemoteId, final String sourceRemoteId) throws Exception {
        UIResponseEventMessage ret;
        // The lock is held from the remote id check through writeOrder and the merge, so the
        // checked-out order cannot change in between.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if(customerOrder != null) {
                if(customerOrder.getRemoteId().equals(targetRemoteId)) {
                    Status status = new Status();
                    customerOrder = writeOrder(message, store, terminal, targetRemoteId, status);
                    if(status.isSuccess()) {
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.MERGE_ORDER, customerOrder));
                        // The merged order becomes the checked-out order, and the backup is reset
                        // to it.
                        customerOrder = Manager.getOrderManager().setOrder(Manager.getOrderManager().mergeOrders(Manager.getUser(), terminal, 
                                message.getForcedByUser(store), customerOrder.getRemoteId(), sourceRemoteId));
                        Manager.getOrderBackupManager().setOrder(customerOrder);
                        Display.displayLineItems(store, terminal, customerOrder);
                        ret = Application.generateResponseMessage(message, new Order(store, customerOrder, Manager.getOrderBackupManager()));
                    } else {
                        ret = Application.generateResponseMessage(message, status);
                    }
                } else {
                    ret = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                ret = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling mergeOrder."));
            }
        } catch(Exception ex) {
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {                
            Manager.getOrderManager().getOrderLock().unlock();
        } 
        return ret;
    }

    /**
     * Moves an order to a fixed area location. The move checks the order out for itself, so it is
     * refused while any order is checked out. On success the response is the refreshed order list.
     */
    private static UIResponseEventMessage moveOrder(UIRequestEventMessage message, final Store store, final Terminal terminal, 
        final String remoteId, final String areaIdTo, final String areaLocationIdTo) throws Exception {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() != null) {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkin endpoint to check in current order before moving an order."));
            }
            ObjectSafe os = Manager.getOrderManager().getOrderSafe();
            // Lock order is the global order lock first, then this order's write lock, released in
            // reverse. Keep the same order in any code that takes both.
            os.lockWriteLock(remoteId);
            try {                
                CustomerOrder customerOrder = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                Status status = new Status(); 
                // The loaded order is made the checked-out order so canHandleOrder and writeOrder
                // work on it. It is cleared again in the finally below.
                customerOrder = Manager.getOrderManager().setOrder(customerOrder);
                if(Manager.getOrderManager().canHandleOrder(message, Manager.getUser(), (Area)terminal.getArea(), customerOrder, status)) {
                    // A non-numeric area or location id throws NumberFormatException here, which
                    // the catch below turns into an error status.
                    Area area = (Area)store.getArea(Long.parseLong(areaIdTo));
                    AreaLocation location = store.getAreaLocation(Long.parseLong(areaLocationIdTo));
                    // The backup is set before location and area change, so the write below sees
                    // the pre-move state alongside the edited order.
                    Manager.getOrderBackupManager().setOrder(customerOrder);
                    // An unknown location id gives null here. The location and coordinates then
                    // stay as they are, but the area still changes.
                    if(location != null) {
                        // An order whose name equals its current location's name is renamed to
                        // follow the move, while a custom name is kept. For example, an order
                        // named "Table 4" at location "Table 4" moved to "Table 7" becomes "Table
                        // 7".
                        if(customerOrder.getAreaLocation() != null && customerOrder.getName() != null && customerOrder.getName().equals(customerOrder.getAreaLocation().getName())) {
                            customerOrder.setName(location.getName());
                        }

                        customerOrder.setAreaLocation(location);
                        // A fixed location and floating coordinates are exclusive, so the
                        // coordinates are cleared when a location is set.
                        customerOrder.setFloatingLocationX(null);
                        customerOrder.setFloatingLocationY(null);
                    } 
                    customerOrder.setArea(area);
                    Manager.runPrinterManager(null);
                    CustomerOrder.writeOrder(store, terminal, Manager.getUser(), customerOrder, 
                        Manager.getOrderBackupManager(), false, true, true);
                    Manager.getOrderBackupManager().setOrder(null);
                    Manager.getOrderManager().setOrder(null);
                    ret = orderList(message, store, false, null, false, false, false);
                } else {
                    ret = Application.generateResponseMessage(message, status);
                }
            } catch(Exception ex) {
                ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
            } finally {                
                Manager.getOrderBackupManager().setOrder(null);
                Manager.getOrderManager().setOrder(null);
                os.unlockWriteLock(remoteId);
            } 
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }

    /**
     * Moves an order to floating coordinates within an area and detaches it from any fixed
     * location.
     */
    private static UIResponseEventMessage moveOrder(UIRequestEventMessage message, final Store store, final Terminal terminal, 
        final String remoteId, final String areaIdTo, final String floatingX, final String floatingY) throws Exception {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() != null) {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkin endpoint to check in current order before moving an order."));
            }
            ObjectSafe os = Manager.getOrderManager().getOrderSafe();
            os.lockWriteLock(remoteId);
            try {
                CustomerOrder customerOrder = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                Status status = new Status(); 
                customerOrder = Manager.getOrderManager().setOrder(customerOrder);
                if(Manager.getOrderManager().canHandleOrder(message, Manager.getUser(), (Area)terminal.getArea(), customerOrder, status)) {
                    Area area = (Area)store.getArea(Long.parseLong(areaIdTo));
                    Manager.getOrderBackupManager().setOrder(customerOrder);
                    customerOrder.setAreaLocation(null);
                    // Integer.valueOf throws NumberFormatException for null or non-numeric
                    // coordinates, which the catch below turns into an error status.
                    customerOrder.setFloatingLocationX(Integer.valueOf(floatingX));
                    customerOrder.setFloatingLocationY(Integer.valueOf(floatingY));
                    customerOrder.setArea(area);
                    Manager.runPrinterManager(null);
                    CustomerOrder.writeOrder(store, terminal, Manager.getUser(), customerOrder, 
                        Manager.getOrderBackupManager(), false, true, true);
                    Manager.getOrderBackupManager().setOrder(null);
                    Manager.getOrderManager().setOrder(null);
                    ret = orderList(message, store, false, null, false, false, false);
                } else {
                    ret = Application.generateResponseMessage(message, status);
                } 
            } catch(Exception ex) {
                ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));                
            } finally {                
                Manager.getOrderBackupManager().setOrder(null);
                Manager.getOrderManager().setOrder(null);
                os.unlockWriteLock(remoteId);
            } 
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }

    /**
     * Prints under the global order lock when remoteId is the checked-out order. Otherwise it
     * prints under that order's write lock.
     */
    private static UIResponseEventMessage printOrder(UIRequestEventMessage message, Store store, Terminal terminal, 
        String remoteId, boolean printDirections) throws Exception {
        
        boolean activeOrder = true;
        UIResponseEventMessage ret = null;
        String orderId = Manager.getOrderManager().getOrderRemoteId();
        Status status = new Status();
        if(message.getMappable() instanceof OrderPrint) {
            printDirections = ((OrderPrint) message.getMappable()).isDirections();
        } 
        // This check runs without the lock and is repeated at the next check under the lock. If
        // the checked-out order changed in between, activeOrder stays true and the order is
        // printed by id instead.
        if(orderId != null && orderId.equals(remoteId)) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null && order.getRemoteId().equals(remoteId)) {
                    activeOrder = false;
                    // A null remoteId makes the helper print the checked-out order rather than
                    // loading one by id.
                    status = printOrderHelper(message, store, terminal, null, printDirections);
                    // An order is sent back only on success with an empty message. A success
                    // carrying a message, such as a prompt, is returned as a bare status at the
                    // end.
                    if(status.isSuccess() && (status.getMessage() == null || status.getMessage().isEmpty())) {
                        com.selnoto.touchscreen.ui.Order uiOrder = new com.selnoto.touchscreen.ui.Order(
                            store, order, Manager.getOrderBackupManager()); 
                        ret = Application.generateResponseMessage(message, uiOrder, status);
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } 

        if(activeOrder) {
            ObjectSafe os = Manager.getOrderManager().getOrderSafe();
            os.lockWriteLock(remoteId);
            try {                
                CustomerOrder customerOrder = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                if(customerOrder != null) {
                    status = printOrderHelper(message, store, terminal, remoteId, printDirections);
                    if(status.isSuccess() && (status.getMessage() == null || status.getMessage().isEmpty())) {
                        com.selnoto.touchscreen.ui.Order uiOrder = new com.selnoto.touchscreen.ui.Order(
                            store, customerOrder, null); 
                        ret = Application.generateResponseMessage(message, uiOrder, status);
                    }
                } else {
                    status = new Status(true, 0, "Order not found.");
                }
            } catch(Exception ex) {
                status = new Status(true, 0, ex.getMessage());
            } finally {                
                os.unlockWriteLock(remoteId);
            } 
        }
        // ret is null after a failure, a status carrying a message, a missing order or a caught
        // exception. Exceptions on the checked-out path are not caught and propagate to the
        // caller.
        return ret == null ? Application.generateResponseMessage(message, status) : ret;
    }
    
    /**
     * OrderPrint overrides both the directions and payments flags. SplitOrderInfo supplies only
     * the printer target.
     */
    private static Status printOrderHelper(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId, 
        boolean printDirections) throws Exception {

        Status status = new Status();
        boolean printPayments = false;
        if(message.getMappable() instanceof MappableMap) {
            Map m = ((MappableMap) message.getMappable()).getMap();
            // Boolean.parseBoolean gives false for a missing value or anything other than "true",
            // ignoring case.
            printPayments = Boolean.parseBoolean((String)m.get("payments"));
        }
        String printerConnType = null, printerUrl = null;
        if(message.getMappable() instanceof OrderPrint) {
            OrderPrint orderPrint = (OrderPrint) message.getMappable();
            printDirections = orderPrint.isDirections();
            printPayments = orderPrint.isPayments();
            printerConnType = orderPrint.getPrinterConnType();
            printerUrl = orderPrint.getPrinterUrl();
        } else if(message.getMappable() instanceof SplitOrderInfo) {
            SplitOrderInfo splitOrderInfo = (SplitOrderInfo) message.getMappable();
            printerConnType = splitOrderInfo.getPrinterConnType();
            printerUrl = splitOrderInfo.getPrinterUrl();
        }
        if (status.isSuccess()) {
            if(remoteId == null) {
                status = CustomerOrder.print(message, store, terminal, Manager.getUser(), 
                    printDirections, printPayments, null, com.selnoto.one.ui.Order.getView(), printerConnType, printerUrl);
            } else {
                status = CustomerOrder.print(message, store, terminal, Manager.getUser(), remoteId, 
                    printPayments, true, true, printDirections, null, com.selnoto.one.ui.Order.getView(), 
                    printerConnType, printerUrl);
            }
        } 
        return status;
    }

    /**
     * Loads an archived order by numeric id. If it is not found, the status filled by
     * getArchivedOrder is returned.
     */
    private static UIResponseEventMessage printArchivedOrder(UIRequestEventMessage message, Store store, 
            Terminal terminal, String id) throws Exception {
        UIResponseEventMessage ret = null;
        Status status = new Status();
        CustomerOrder archivedOrder = getArchivedOrder(store, Long.parseLong(id), status);
        if(archivedOrder != null) {
            try {
                if(message.getMappable() instanceof OrderPrint) {
                    OrderPrint orderPrint = (OrderPrint) message.getMappable();
                    archivedOrder.print(message, store, terminal, Manager.getUser(), orderPrint.isPayments(), true, true, 
                        orderPrint.isDirections(), null, com.selnoto.one.ui.Order.getView(), orderPrint.getPrinterConnType(), 
                        orderPrint.getPrinterUrl(), status);
                    ret = Application.generateResponseMessage(message, status);
                } else {
                    ret = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
                }
            } finally {
                // The archived order is released on both branches, including after a print
                // exception.
                archivedOrder.release();
            }
        }
        return ret == null ? Application.generateResponseMessage(message, status) : ret;
    }
    
    private static TreeSet<Integer> getSplitGuide(UIRequestEventMessage message, Store store, Status status) 
            throws Exception {
        TreeSet<Integer> ret = null;
        // With PRINT_SPLIT_GUIDE on and no splitGuide in the request, this returns null and puts a
        // prompt in status, so the client can resend with splitGuide.
        if(Boolean.parseBoolean(store.getParam("PRINT_SPLIT_GUIDE")) && !(message.getMappable() instanceof MappableMap && ((MappableMap) message.getMappable()).getMap().get("splitGuide") != null)) {
            ResourceBundle rb = Selnoto.getResourceBundle();
            Map params = new HashMap();
            Application.generatePromptFor("promptForSplitGuide", "true", status);
            status.setMessage(rb.getString("SPLIT_GUIDE"));
        } else {
            if(message.getMappable() instanceof MappableMap) {
                MappingFactoryAdapter mf = new MappingFactoryAdapter(store, store, store);
                Map m = ((MappableMap) message.getMappable()).getMap();
                if(m.get("splitGuide") != null) {
                    // Seats go into a sorted set, so duplicates collapse. For example,
                    // ["3","1","3"] gives {1, 3}. A non-numeric entry throws
                    // NumberFormatException.
                    ret = new TreeSet<>();
                    List<String> seats = (List<String>)m.get("splitGuide");
                    for(String s : seats) {
                        ret.add(Integer.parseInt(s));
                    }
                }
            }
        } 
        return ret;
    }
    
    /**
     * Prints the checked-out order split by seat. The order is saved first, and a save failure is
     * returned without printing.
     */
    private static UIResponseEventMessage printBySeats(UIRequestEventMessage message, Store store, 
        Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if(customerOrder != null) {
                if(customerOrder.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    customerOrder = writeOrder(message, store, terminal, remoteId, status);
                    if(status.isSuccess()) {
                        try {
                            if(message.getMappable() instanceof OrderPrint) {
                                OrderPrint orderPrint = (OrderPrint) message.getMappable();
                                ArrayList<Integer> seats = new ArrayList<>();
                                // A null seat list gives an empty list rather than an error.
                                if(orderPrint.getSeats() != null) {
                                    for (Object seat : orderPrint.getSeats()) {
                                        seats.add(Integer.parseInt(seat.toString()));
                                    }
                                }
                                status = CustomerOrder.printBySeats(message, store, Manager.getTerminal(), Manager.getUser(), 
                                    Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), seats, 
                                    orderPrint.getPrinterConnType(), orderPrint.getPrinterUrl());
                                // The checked-out order is read again after printing, so the
                                // response reflects it rather than the copy returned by
                                // writeOrder.
                                customerOrder = Manager.getOrderManager().getOrder();
                                com.selnoto.touchscreen.ui.Order uiOrder = new com.selnoto.touchscreen.ui.Order(store, customerOrder, Manager.getOrderBackupManager());
                                ret = Application.generateResponseMessage(message, uiOrder, status);
                            } else {
                                ret = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
                            }
                        } catch(Exception ex) {
                            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
                        }
                    } else {
                        ret = Application.generateResponseMessage(message, status);
                    }
                } else {
                    ret = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                ret = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling printBySeats."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        } 
        return ret;
    }

    /**
     * Takes the whole remaining balance of the order as one cash payment. The store's cash in/out
     * lock is held for the whole call, so the cashed-in drawer set can't change between choosing a
     * drawer and recording the payment. The result is the updated order, a status, or a prompt to
     * pick a drawer.
     */
    private static UIResponseEventMessage payCash(
            final UIRequestEventMessage message, 
            final Store store, 
            final Terminal terminal,
            String orderId, 
            String cashDrawerId) throws Exception {

        final ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        UIResponseEventMessage responseMessage;
        Payment payment = null;
        CustomerOrder order = null;
        CashDrawer cashDrawer = null;
        User user = Manager.getUser();
        
        // A null id means choose a drawer. A non-numeric id throws NumberFormatException before
        // any lock is taken.
        if (cashDrawerId == null) {
            cashDrawer = null;
        } else {
            cashDrawer = (CashDrawer)store.getCashDrawer(Long.parseLong(cashDrawerId));
        }

        // Checks the permission, picks the drawer and writes the payment under one lock.
        synchronized(store.getCashInOutLock()) {
            
            // A drawer is picked automatically only when exactly one is cashed in on this
            // terminal. With zero or several it stays null.
            if (cashDrawer == null) {
                Vector<com.selnoto.CashDrawer> cashDrawers = store.getCashedInCashDrawers(terminal);
                if (cashDrawers.size() == 1) {
                    cashDrawer = (CashDrawer)cashDrawers.firstElement();
                }                
            }
            
            Status status;
            // With no drawer chosen, the terminal-level check may itself return a drawer as the
            // status payload.
            if (cashDrawer == null) {
                status = store.allowCashHandlingOnTerminal(message, user, terminal);
                if (status.isSuccess() && status.getStatus() instanceof CashDrawer) {
                    cashDrawer = (CashDrawer)status.getStatus();
                }
            } else {
                status = store.allowCashHandling(message, user, terminal, cashDrawer);
            }

            if (status.isSuccess()) {

                // Lock order is cash in/out lock, then the order lock, then the per-order write
                // lock. They are released in reverse, and other paths taking these locks need the
                // same order.
                Manager.getOrderManager().getOrderLock().lock();
                try {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    orderSafe.lockWriteLock(orderId);
                    try {

                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
                        if (order != null) {
                            order = Manager.getOrderManager().setOrder(order);
                            Manager.getOrderBackupManager().setOrder(order);
                            if (order.switchPricingNewPayment(store, true)) {
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, false));
                            }

                            // Worked example: balance 5000, suggested gratuity 800, gratuity 300
                            // gives 5500 tendered, of which 500 is gratuity. A suggested gratuity
                            // below the recorded one lowers the tendered amount.
                            long gratuitySuggested = order == null ? 0 : order.getGratuitySuggested();
                            long gratuity = order == null ? 0 : order.getGratuity();
                            long balanceDue = order == null ? 0 : order.getBalanceDue();
                            long totalTendered = order == null ? 0 : order.getBalanceDue() + gratuitySuggested - gratuity;

                            // With nothing to tender, no payment is made. The order is still
                            // returned, and closed below if its balance is zero.
                            if (totalTendered > 0) {
                                payment = Payment.populateCashPayment(
                                        message, 
                                        store, 
                                        terminal, 
                                        cashDrawer, 
                                        user, 
                                        order, 
                                        balanceDue, 
                                        gratuitySuggested - gratuity, 
                                        totalTendered, 
                                        status);
                                
                                if (payment != null) {
                                    // Over the cash limit, the payment is released and dropped,
                                    // and the status goes back to the client.
                                    if (CashDrawer.isCashLimitReached(store, payment, false, status)) {
                                        payment.release();
                                        payment = null;
                                    } else if (payment.getChange() > 0) {
                                        Manager.fireActivity(new ActivityEvent(ActivityEvent.CHANGE_DUE_PAYMENT, payment));
                                    }   
                                }
                                
                                if (payment == null) {
                                    responseMessage = Application.generateResponseMessage(message, new Mappable[]{status}); 
                                } else {
                                    // writePayment yields a new order instance. The payment is
                                    // looked up again by remote id so that later display and
                                    // printing use the copy held by the stored order. A payment
                                    // that could not be written is dropped and reported, and the
                                    // order is left as it was.
                                    CustomerOrder writtenOrder = Payment.writePayment(payment, true);
                                    if (writtenOrder == null) {
                                        status.setError(true);
                                        status.setMessage(resourceBundle.getString("PAYMENT_ERROR"));
                                        payment = null;
                                        responseMessage = Application.generateResponseMessage(message, new Mappable[]{status});
                                    } else {
                                        order = Manager.getOrderManager().setOrder(writtenOrder);
                                        payment = (Payment)order.getPayment(payment.getRemoteId());
                                        Manager.getOrderBackupManager().setOrder(order);

                                        responseMessage = null;
                                    }
                                }
                            } else {
                                responseMessage = null;
                            }

                            if (responseMessage == null) {
                                responseMessage = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                            }
                            
                        } else {
                            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Order not found."));
                        }
                    } catch (Exception e) {
                        // Any failure becomes an error status. The finally block still releases
                        // the per-order write lock.
                        responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
                    } finally {
                        orderSafe.unlockWriteLock(orderId);    
                    }
                    
                    // Display, printing and closing run after the write lock is released but while
                    // the order lock is still held.
                    if (order != null) {
                        PaymentPrint paymentPrint;
                        if (payment != null) {
                            Display.displayPayment(store, payment);
                            paymentPrint = new PaymentPrint(store, terminal, payment, true);
                        } else {
                            paymentPrint = null;
                        }

                        // Closing is tried only when the balance is exactly zero. If closing
                        // fails, its status replaces the order response, but the receipt is still
                        // appended below.
                        if (order.getBalanceDue() == 0 && !CustomerOrder.processCloseOrder(message, store, terminal, user, Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), status)) {
                            responseMessage = Application.generateResponseMessage(message, status); 
                        }
                        if (paymentPrint != null) {
                            responseMessage.getMappables().add(paymentPrint);
                        }
                        
                        // The current order is cleared after a cash payment, whether or not
                        // closing succeeded.
                        Manager.getOrderManager().setOrder(null);
                        
                    }   
                } finally {
                    Manager.getOrderManager().getOrderLock().unlock();
                }
                
            } else {
                // A drawer prompt is sent only when refusal asked for a drawer and this terminal
                // has drawers cashed in. The NoLock lookups are used because the cash in/out lock
                // is already held here.
                if (status.getMessage() != null && status.getMessage().equals(resourceBundle.getString("CASH_PAYMENT_USE_CASH_DRAWER")) && store.getCashedInCashDrawersNoLock(terminal).size() > 0) {
                    MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                    ArrayList mappables = new ArrayList<>();
                    for (com.selnoto.CashDrawer cashDrawerTmp : store.getCashedInCashDrawersNoLock(terminal)) {
                        mappables.add(cashDrawerTmp.write(mappingFactory, false));
                    }
                    responseMessage = Application.generateResponseMessage(message, Application.generatePromptFor("promptForCashDrawer", mappables));
                } else {
                    responseMessage = Application.generateResponseMessage(message, status);
                }
            }
        }
        return responseMessage;
    }
    
    /**
     * Builds a card payment from swiped or keyed card data for the order currently checked out and
     * passes it to PaymentRest.process. It acts only when orderId matches that order and
     * PAYMENT_CREDIT_AUTO_PROCESS is true. Otherwise the default status is returned.
     */
    private static UIResponseEventMessage payCreditAutoProcess(
            final UIRequestEventMessage message, 
            final Store store, 
            final Terminal terminal, 
            String orderId) throws Exception {
        
        UIResponseEventMessage responseMessage = null;
        
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Manager.getUser();
        Status status = new Status();

        Manager.getOrderManager().getOrderLock().lock();
        
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    if (message.getMappable() instanceof PaymentCardData && Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS"))) {
                        if(
                                (
                                    store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) ||
                                    store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT)
                                ) && 
                                !terminal.isSupportedByPaymentTerminal(store, Payment.PAYMENT_CREDIT)
                                ) {
                            // A zero or negative balance is refused. The exception is a first
                            // payment when type 10 is supported and the tab/close prompt is
                            // enabled, since an auth-only amount can still be taken then.
                            if (order.getBalanceDue() <= 0 && (order.getPaymentCount() != 0 || !store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT_AUTH_ONLY) || !Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE"))) {
                                if (order.getBalanceDue() == 0) {
                                    status.setError(true);
                                    status.setMessage(resourceBundle.getString("PAYMENT_ORDER_PAID_IN_FULL"));
                                } else {
                                    status.setError(true);
                                    status.setMessage(resourceBundle.getString("PAYMENT_ORDER_OVERPAID"));
                                }
                            } else {

                                // Auto process payment
                                
                                order = writeOrder(message, store, terminal, orderId, status);
                                if (status.isSuccess()) {
                                    long payAmount = order.getBalanceDue();
                                    long paySurcharge = Payment.calculateSurcharge(store, payAmount);
                                    long gratuitySuggested = order.getGratuitySuggested();
                                    long gratuity = order.getGratuity();
                                    // Type 2 is preferred when both 2 and 8 are supported.
                                    int type = store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) ? Payment.PAYMENT_CREDIT : Payment.PAYMENT_EXT_CREDIT;

                                    // The tab/close choice is offered only on the first payment,
                                    // for non-kiosk terminals and orders whose type isn't -9.
                                    if (order.getType() != CustomerOrder.TYPE_REFUND && order.getPaymentCount() == 0 && store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT_AUTH_ONLY) && Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE") && !terminal.isKiosk()) {
                                        if (order.getBalanceDue() > 0) {
                                            // The answer must arrive as the second of exactly two
                                            // mappables, a map with key "tabClose". Without it the
                                            // prompt is written into status, and the payment below
                                            // runs only if status is still successful.
                                            if (message.getMappables() == null || 
                                                    message.getMappables().size() != 2 ||
                                                    !(message.getMappables().get(1) instanceof MappableMap) ||
                                                    (((MappableMap)message.getMappables().get(1)).getMap().get("tabClose")) == null) {
                                                Application.generatePromptFor("promptForTabClose", "tabClose", status);
                                            } else if (((String)((MappableMap)message.getMappables().get(1)).getMap().get("tabClose")).equals("tab")) {
                                                payAmount = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                                paySurcharge = Payment.calculateSurcharge(store, payAmount);
                                                gratuitySuggested = 0;
                                                gratuity = 0;
                                                type = 10;
                                            }
                                        } else {
                                            payAmount = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                            paySurcharge = Payment.calculateSurcharge(store, payAmount);
                                            gratuitySuggested = 0;
                                            gratuity = 0;
                                            type = 10;
                                        }
                                    }
                                    if (status.isSuccess()) {
                                        PaymentCardData paymentCardData = (PaymentCardData)message.getMappable();
                                        NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
                                        newPaymentInfo.setSubTotal(payAmount);
                                        newPaymentInfo.setSurcharge(paySurcharge);
                                        // Example: suggested 800, recorded 300 gives a 500
                                        // gratuity. A negative difference is sent, made positive,
                                        // only for type -9 orders; for example -200 becomes 200.
                                        // Otherwise the gratuity is 0.
                                        long finalGratuity = gratuitySuggested - gratuity;
                                        if (finalGratuity > 0) {
                                            newPaymentInfo.setGratuity(finalGratuity);
                                        } else if (order.getType() == CustomerOrder.TYPE_REFUND && finalGratuity < 0) {
                                            newPaymentInfo.setGratuity(-finalGratuity);
                                        } else {
                                            newPaymentInfo.setGratuity(0);
                                        }
                                        newPaymentInfo.setTip(0);
                                        // Tendered uses the final surcharge reported back by
                                        // NewPaymentInfo, not the raw value passed to
                                        // setSurcharge.
                                        newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
                                        newPaymentInfo.setType(type);
                                        newPaymentInfo.setPaymentCardData(paymentCardData);
                                        // Entry counts as manual when no track data is present.
                                        newPaymentInfo.setManualEntry(paymentCardData.getTrack1() == null && paymentCardData.getTrack2() == null && paymentCardData.getTrack3() == null);
                                        // The request itself is rewritten, so PaymentRest.process
                                        // reads this NewPaymentInfo in place of the card data.
                                        message.setMappable(newPaymentInfo);

                                        responseMessage = PaymentRest.process(message, store, terminal);
                                    }

                                }
                            }
                        }
                    }

                    if (responseMessage == null) {
                        responseMessage = Application.generateResponseMessage(message, status);
                    }

                } else {
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                // No order is checked out; the error carries an empty message.
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, ""));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return responseMessage;
    }

    /**
     * Closes the currently checked-out order and puts the client's next screen into the status. It
     * refuses orders other than the one checked out.
     */
    private static UIResponseEventMessage close(
            final UIRequestEventMessage message, 
            final Store store, 
            final Terminal terminal, 
            String orderId) throws Exception {

        UIResponseEventMessage responseMessage;
        
        Status status = new Status();
        User user = Manager.getUser();
        
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    orderSafe.lockWriteLock(orderId);
                    try {
                        // Overage
                        if (order.getBalanceDue() < 0 && Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB")) && order.getAmountPaid(7) > 0) {
                            if (message.isGranted(store, "CLOSE_WITH_OVERAGE", status)) {
                                // The overage is stored as a positive amount; a balance of -250
                                // records 250.
                                CustomerOrder.addOverage(store, user, Math.abs(order.getBalanceDue()));
                            }
                        }

                        if (status.isSuccess()) {
                            if (CustomerOrder.processCloseOrder(message, store, terminal, user, Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), status)) {
                                
                                Display.removeLineItems(store, terminal);
            
                                // The first matching rule decides what the client does next. The
                                // -10 check must stay ahead of the general quick-sale branch, or
                                // those orders would get the configured type.
                                if (Manager.getTerminal().isKiosk()) {
                                    status.setStatus(new Order(store, order, Manager.getOrderBackupManager())); 
                                } else if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                    Application.generateLogout(status);
                                } else if (order.isQuickSale() && Configuration.getBooleanParam("QS_ONE_ORDER_AT_A_TIME")) {
                                    Application.generateMap(status).put("home", true);
                                } else if (order.getType() == CustomerOrder.TYPE_DRIVE_THRU) {
                                    Application.generateNextQS(status, CustomerOrder.TYPE_DRIVE_THRU);
                                } else if (order.isQuickSale()) {
                                    Application.generateNextQS(status, Configuration.getQSOrderType());
                                } else {
                                    Application.generateMap(status).put("home", true);
                                }
                            } else {
                                // When the close is refused, the current order is returned so the
                                // client can show why.
                                status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));    
                            }
                        }
                        responseMessage = Application.generateResponseMessage(message, status);
                    } catch (Exception e) {
                        responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
                    } finally {
                        orderSafe.unlockWriteLock(orderId);
                    }
                } else {
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out an order before checking in the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return responseMessage;
    }
    
    /**
     * Reprints the last recorded order using the print options in the request. Returns false when
     * there is no last order, and an error status when the request lacks an OrderPrint.
     */
    private static UIResponseEventMessage reprintLast(
            final UIRequestEventMessage message, 
            final Store store, 
            final Terminal terminal) throws Exception {

        UIResponseEventMessage responseMessage;

        try {
            String lastRemoteOrderID = Manager.getOrderManager().getLastOrderRemoteId();

            if (lastRemoteOrderID != null) {
                if (message.getMappable() instanceof OrderPrint) {
                    OrderPrint orderPrint = (OrderPrint)message.getMappable();
                    CustomerOrder.print(
                            message, 
                            store,
                            terminal,
                            Manager.getUser(),
                            lastRemoteOrderID,
                            orderPrint.isPayments(),
                            false,
                            true,
                            orderPrint.isDirections(),
                            null,
                            com.selnoto.one.ui.Order.getView(),
                            orderPrint.getPrinterConnType(),
                            orderPrint.getPrinterUrl());
                    responseMessage = Application.generateResponseMessage(message, new MappableBoolean(true));
                } else {
                    responseMessage = Application.generateResponseMessage(
                            message, 
                            Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseMessage = Application.generateResponseMessage(
                        message, 
                        new MappableBoolean(false));
            }
        } catch (Exception e) {
            responseMessage = Application.generateResponseMessage(
                    message, 
                    new Status(true, 0, e.getMessage()));
        }

        return responseMessage;
    }

    /**
     * The order's read lock is held for the whole print and always released. Failures become an
     * error Status rather than an exception.
     */
    private static UIResponseEventMessage printPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId)
            throws Exception {

        UIResponseEventMessage response;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(orderId);
        try {

            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
            if (order != null) {

                if (requestEventMessage.getMappable() instanceof PaymentPrint) {

                    PaymentPrint paymentPrint = (PaymentPrint)requestEventMessage.getMappable();
                    // The payment is looked up by the remote id from the PaymentPrint request. A
                    // missing payment gives an error status, not an exception.
                    Payment payment = (Payment) order.getPayment(paymentPrint.getRemoteId());
                    response = payment != null ? Application.generateResponseMessage(requestEventMessage, payment.print(
                            store, terminal, Manager.getUser(), paymentPrint.isMerchantCopy(), paymentPrint.isCustomerCopy(),
                            paymentPrint.isOpenDrawerIfNeeded(), false, paymentPrint.getPrinterConnType(), paymentPrint.getPrinterUrl()
                    )) : Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                            "Payment not found."));

                } else {

                    response = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));

                }

            } else {

                response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                        "Order not found."));

            }

        } catch (Exception e) {

            response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                    e.getMessage()));

        } finally {

            orderSafe.unlockReadLock(orderId);

        }

        return response;

    }

    /**
     * orderId must be numeric, since it is parsed before any error handling. The archived order is
     * released in finally even when printing throws, and that exception then reaches the caller.
     */
    private static UIResponseEventMessage printArchivedPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId)
            throws Exception {

        UIResponseEventMessage response;
        Status status = new Status();
        CustomerOrder order = getArchivedOrder(store, Long.parseLong(orderId), status);
        if (order != null) {

            try {

                if (requestEventMessage.getMappable() instanceof PaymentPrint) {

                    PaymentPrint paymentPrint = (PaymentPrint) requestEventMessage.getMappable();
                    Payment payment = (Payment) order.getPayment(paymentPrint.getRemoteId());
                    response = payment != null ? Application.generateResponseMessage(requestEventMessage, payment.print(
                            store, terminal, Manager.getUser(), paymentPrint.isMerchantCopy(), paymentPrint.isCustomerCopy(),
                            paymentPrint.isOpenDrawerIfNeeded(), false, paymentPrint.getPrinterConnType(), paymentPrint.getPrinterUrl()
                    )) : Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                            "Payment not found."));

                } else {

                    response = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));

                }

            } finally {

                order.release();

            }

        } else {

            response = Application.generateResponseMessage(requestEventMessage, status);

        }

        return response;

    }

    /**
     * Creates a new order that copies area, location, seats, server and type from an existing
     * order, under a free "-N" name.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) {

        UIResponseEventMessage response = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(orderId);
        NewOrder newOrder = null;
        try {

            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);

            if (order != null) {
                // Only a trailing numeric "-N" is stripped from the name. "Table 5-2" gives the
                // base "Table 5", while "A-B" keeps its whole name and becomes "A-B-1".
                ArrayList<String> tokens = StringUtils.split(order.getName(), "-");
                String name = order.getName();
                if (tokens.size() > 1) {
                    String orderSufix = tokens.get(tokens.size() - 1);
                    if (orderSufix != null && !orderSufix.isEmpty() &&  StringUtils.isNumeric(orderSufix)) {
                        name = order.getName().substring(0, order.getName().lastIndexOf("-" + orderSufix));
                    }
                }
                boolean unique = false;
                int sufix = 1;
                // Picks the lowest suffix from 1 up that no open order uses, so gaps left by
                // closed orders are reused. For example, with "Table 5-1" and "Table 5-2" open,
                // "Table 5-2" checks out as "Table 5-3".
                while (!unique) {
                    boolean taken = false;
                    Enumeration orders = Manager.getOrderManager().getOrders();
                    while (orders.hasMoreElements()) {
                        CustomerOrder o = (CustomerOrder)orders.nextElement();
                        if (!o.isClosed() && o.getName().equals(name + "-" + sufix)) {
                            taken = true;
                            break;
                        }
                    }
                    if (!taken) {
                        unique = true;
                    } else {
                        sufix++;
                    }
                }

                newOrder = new NewOrder();
                newOrder.setName(name + "-" + sufix);
                if (order.getArea() != null) {
                    newOrder.setArea(order.getArea().getId());
                }
                if (order.getAreaLocation() != null) {
                    newOrder.setAreaLocation(order.getAreaLocation().getId());
                }
                newOrder.setFloatingLocationX(order.getFloatingLocationX());
                newOrder.setFloatingLocationY(order.getFloatingLocationY());
                newOrder.setSeats(order.getSeats());
                // A null server on the source order throws here and becomes an error response.
                newOrder.setServer(order.getServer().getId());
                newOrder.setType(order.getType());

            } else {

                response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                        "Order not found."));

            }

        } catch (Exception e) {

            response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                    e.getMessage()));

        } finally {

            // The read lock is released before the nested checkout, which takes the global order
            // lock. The source order is never locked while the new order is created.
            orderSafe.unlockReadLock(orderId);

        }

        // newOrder is set only when the source order was found and copied. Otherwise response
        // already holds the error. Replacing the mappable makes the overload below see a NewOrder
        // request.
        if (newOrder != null) {
            requestEventMessage.setMappable(newOrder);
            response = checkOutNewOrder(requestEventMessage, store, terminal);
        }

        return response;

    }

    /**
     * Creates a new order from a NewOrder request, makes it the current order and returns it with
     * the name, seat and server prompts it needs.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {

        UIResponseEventMessage response = null;

        // A store reported closed gets one status refresh from the store manager before the second
        // check decides. Demo mode skips both checks.
        if (!store.isOpen() && !Selnoto.isDemoMode()) {
            Manager.getStoreManager().getStatus();
        }

        if (!store.isOpen() && !Selnoto.isDemoMode()) {

            response = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSED")));

        } else {

            if (requestEventMessage.getMappable() instanceof NewOrder) {

                NewOrder mappable = (NewOrder)requestEventMessage.getMappable();

                // At most one order can be current at a time. Creation is refused while one is
                // checked out, and the global order lock keeps that check and setOrder together.
                Manager.getOrderManager().getOrderLock().lock();
                try {

                    if (Manager.getOrderManager().getOrder() == null) {

                        User user = Manager.getUser();
                        Status status = new Status();
                        if (requestEventMessage.isGranted(store, "NEW_ORDER", status) ||
                                requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {

                            CustomerOrder order = Manager.newOrder();

                            if (mappable.getServer() != null) {
                                order.setServer(store.getUser(mappable.getServer().longValue()));
                            } else {
                                order.setServer(user);
                            }

                            order.setTerminal(terminal);
                            order.setArea(terminal.getArea());
                            order.setQuickSale(mappable.isQuickSale());
                            if (mappable.getType() != null) {
                                order.setType(mappable.getType());
                            } else if (mappable.isQuickSale()) {
                                order.setType(Configuration.getQSOrderType());
                            }

                            // In a quick-sale store, every order becomes quick sale unless its
                            // type is -3 and an area location or a floating coordinate was given.
                            if (!order.isQuickSale() && Configuration.getBooleanParam("QS_STORE")) {
                                order.setQuickSale(order.getType() != CustomerOrder.TYPE_DINE_IN || (mappable.getAreaLocation() == null && mappable.getFloatingLocationX() == null && mappable.getFloatingLocationY() == null));
                            }

                            if (order.isQuickSale()) {
                                // Take the next quick sale id until the name is free or the ids wrap around to the first one
                                String id1 = CustomerOrder.incrementQuickSaleId(store);
                                String id2 = id1;
                                boolean found = true;
                                String name = null;
                                while (found) {
                                    // The name is "# ", the terminal number string, the id, then "
                                    // - " and the requested name if there is one. For example,
                                    // number "2", id "15" and name "Smith" give "# 215 - Smith".
                                    name = "# " + terminal.getNumberString() + id2 + (mappable.getName() == null ? "" : " - " + mappable.getName());
                                    found = false;
                                    Enumeration orders = Manager.getOrderManager().getOrders();
                                    while (orders.hasMoreElements()) {
                                        CustomerOrder exisiting = (CustomerOrder)orders.nextElement();
                                        if (!exisiting.isClosed()) {
                                            if (exisiting.getName().equals(name)) {
                                                id2 = CustomerOrder.incrementQuickSaleId(store);
                                                // When the quick-sale ids wrap back to the first id
                                                // tried, the loop stops and keeps the last built
                                                // name even though an open order already uses it.
                                                found = !id2.equals(id1);
                                                break;
                                            }
                                        }
                                    }
                                }
                                order.setName(name);
                            } else if (mappable.getName() != null) {
                                order.setName(mappable.getName());
                            }

                            if (mappable.getSeats() != null) {
                                order.setSeats(mappable.getSeats());
                            }

                            if (mappable.getArea() != null) {
                                order.setArea(store.getArea(mappable.getArea()));
                            }
                            if (mappable.getAreaLocation() != null) {
                                order.setAreaLocation(store.getAreaLocation(mappable.getAreaLocation()));
                            }

                            if (mappable.getFloatingLocationX() != null) {
                                order.setFloatingLocationX(mappable.getFloatingLocationX());
                            }
                            if (mappable.getFloatingLocationY() != null) {
                                order.setFloatingLocationY(mappable.getFloatingLocationY());
                            }

                            // The customer is fetched with the store id and device udid as basic
                            // auth. Any failure leaves status in error, so the order is never made
                            // current and that status is returned.
                            if (mappable.getCustomer() != null) {
                                int connectTimeout = Configuration.getSocketConnectTimeout();
                                int readTimeout = Configuration.getSocketReadTimeout();
                                FetchResult result = FetchResult.fetchAsString(
                                    Rest.get(RestClient.getServerUrl(store) + "/customer/" + mappable.getCustomer())
                                        .timeout(connectTimeout)
                                        .readTimeout(readTimeout)
                                        .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                        .jsonContent(),
                                    connectTimeout, readTimeout
                                );
                                if (result.getStatus().isSuccess()) {
                                    try {
                                        Customer customer = new MappingFactoryAdapter(store, store, store).create(
                                                Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                                        // The customer name replaces any name set above, including
                                        // a quick-sale name.
                                        order.setName("");
                                        order.setName(customer, customer.getName());
                                        order.setCustomer(customer);
                                        order.applyCustomerComp(store, user);
                                    } catch (Exception e) {
                                        status.setError(true);
                                        status.setMessage(e.getMessage());
                                        status.setException(e);
                                    }
                                } else {
                                    status = result.getStatus();
                                }
                            }

                            if (status.isSuccess()) {

                                // setOrder returns the order to continue with, so the local
                                // reference is replaced.
                                order = Manager.getOrderManager().setOrder(order, false);

                                // A delivery charge is added only for type -2, or for type -11
                                // unless CATERING_NO_SEARCH_CUSTOMER is set, and only when
                                // DELIVERY_CHARGE is present and non-zero. A non-numeric value
                                // throws and becomes an error response.
                                if ((order.getType() == CustomerOrder.TYPE_DELIVERY || (order.getType() == CustomerOrder.TYPE_CATERING && !store.getBooleanParam("CATERING_NO_SEARCH_CUSTOMER"))) && store.getParam("DELIVERY_CHARGE") != null && Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0) {
                                    CustomerOrder.addDeliveryCharge(store, user, Long.parseLong(store.getParam("DELIVERY_CHARGE")));
                                }

                                // The backup is taken after the delivery charge is added.
                                Manager.getOrderBackupManager().setOrder(order);

                                RuleManager.applyDefaults(store);

                                Manager.fireActivity(new ActivityEvent(ActivityEvent.NEW_ORDER, order));

                                Display.displayLineItems(store, terminal, order);

                                Order uiOrder = new Order(store, order, Manager.getOrderBackupManager());
                                // Kiosks are never prompted. Otherwise a name is asked for when a
                                // quick sale has QS_PROMPT_NAME set, or when the name is null or
                                // empty.
                                if ((order.isQuickSale() && Configuration.getBooleanParam("QS_PROMPT_NAME") ||
                                    order.getName() == null || order.getName().isEmpty()) && !terminal.isKiosk()) {
                                    uiOrder.setPromptForName(true);
                                }

                                if (!order.isQuickSale() && !terminal.isKiosk()) {
                                    if ((order.getType() == CustomerOrder.TYPE_TAKE_OUT && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) ||
                                            (order.getType() == CustomerOrder.TYPE_DELIVERY && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))) ||
                                            (order.getType() == CustomerOrder.TYPE_DINE_IN && !Configuration.calculateSeats(store) &&
                                                    (!Boolean.parseBoolean(store.getParam("SEAT_VIEW")) ||
                                                    Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) ||
                                                    Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT"))))) {
                                        uiOrder.setPromptForSeats(true);
                                    }
                                }

                                if (requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {
                                    // The TreeSet sorts the wait staff and drops duplicates before
                                    // the list is sent.
                                    uiOrder.setPromptForServer(new ArrayList<>(new TreeSet(store.getWaitStaff())));
                                }

                                response = Application.generateResponseMessage(requestEventMessage, uiOrder);

                            } else {

                                response = Application.generateResponseMessage(requestEventMessage, status);

                            }

                        } else {

                            response = Application.generateResponseMessage(requestEventMessage, status);

                        }

                    } else {

                        response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                                "Use checkin to check in current order before checking out the next order."));

                    }

                } catch (Exception e) {

                    response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                            e.getMessage()));

                } finally {

                    Manager.getOrderManager().getOrderLock().unlock();

                }

            } else {

                response = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));

            }

        }

        return response;

    }

    /**
     * This overload skips the access check. The barcode and next-quick-sale paths use the one that
     * performs it.
     */
    protected static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) {
        return checkOut(requestEventMessage, store, terminal, orderId, false, false);
    }

    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId, boolean broadcast) {
        return checkOut(requestEventMessage, store, terminal, orderId, broadcast, true);
    }

    /**
     * The lock order is the global order lock first, then the per-order write lock. Asking again
     * for the order that is already current returns it unchanged, and any other id is refused
     * until it is checked in.
     */
    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId, boolean broadcast, boolean checkAccess) {

        UIResponseEventMessage response;

        Manager.getOrderManager().getOrderLock().lock();
        try {

            if (Manager.getOrderManager().getOrder() != null) {
                if (Manager.getOrderManager().getOrder().getRemoteId().equals(orderId)) {
                    CustomerOrder order = Manager.getOrderManager().getOrder();
                    response = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                            "Use checkin endpoint to check in current order before checking out the next order."));
                }

            } else {

                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Status status = new Status();
                orderSafe.lockWriteLock(orderId);
                try {

                    CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
                    if (order != null) {

                        // The access check runs only when checkAccess is true.
                        if (!checkAccess || Manager.getOrderManager().canHandleOrder(requestEventMessage, Manager.getUser(), (Area) terminal.getArea(), order, status)) {

                            // Only the callers in this class can pass broadcast, and they all pass
                            // false, so a closed order is always reopened here.
                            if (order.isClosed() && !broadcast) {

                                User user = Manager.getUser();
                                // The order is made current and backed up before reOpen, so the
                                // reopen log entry and writeOrder act on the current order.
                                order = Manager.getOrderManager().setOrder(order);

                                Manager.getOrderBackupManager().setOrder(order);

                                order.reOpen();
                                String remoteId = StoreManager.generateRemoteId(terminal);
                                order.add(
                                    new OrderActivityLog(remoteId, store, order.getId(), terminal.getId(), user.getId(), -1L,
                                    OrderActivityLog.RE_OPEN_ORDER, 0, 0,
                                    order.getTotal(), order.getTotal(), "", "")
                                );

                                // The written order returned by writeOrder becomes the current
                                // order.
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(
                                    store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true
                                ));

                                Manager.fireActivity(new ActivityEvent(ActivityEvent.RE_OPEN_ORDER, order));

                            } else {

                                order = Manager.getOrderManager().setOrder(order);

                                Manager.fireActivity(new ActivityEvent(ActivityEvent.ACCESS_ORDER, order));

                            }

                            Manager.getOrderBackupManager().setOrder(order);

                            Display.displayLineItems(store, terminal, order);

                            response = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));

                        } else {

                            response = Application.generateResponseMessage(requestEventMessage, status);

                        }

                    } else {

                        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                        response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("ORDER_NOT_FOUND")));

                    }

                } finally {

                    orderSafe.unlockWriteLock(orderId);

                }

            }

        } catch (Exception e) {

            response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));

        } finally {

            Manager.getOrderManager().getOrderLock().unlock();

        }

        return response;
    }

    private static UIResponseEventMessage checkOutByBarCode(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String barCode) {

        UIResponseEventMessage response;

        // Rejected unless no order is current, a user is signed in and the bar code is longer than
        // 5 characters. barCode must be non-null. Every rejection gives the same ORDER_NOT_FOUND
        // message.
        if (Manager.getOrderManager().getOrder() == null && Manager.getUser() != null && barCode.length() > 5) {

            long friendBatchId = CustomerOrder.getBatchIdFromBarCode(barCode);
            String id = CustomerOrder.getRemoteIdFromBarCode(barCode);

            // Only bar codes from this store's batch, or batch -1 with a remote id starting with
            // "F", are looked up.
            if (friendBatchId == store.getBatchId() || friendBatchId == -1 && id.startsWith("F")) {

                response = checkOut(requestEventMessage, store, terminal, id, false);

            } else {

                response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, Selnoto.getResourceBundle().getString("ORDER_NOT_FOUND")));

            }

        } else {

            response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, Selnoto.getResourceBundle().getString("ORDER_NOT_FOUND")));

        }

        return response;

    }

    private static UIResponseEventMessage checkOutNextQS(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String type) {

        UIResponseEventMessage response;
        // type must parse as an int, or NumberFormatException reaches the caller. The oldest open
        // order for the user, area and type is checked out with the access check.
        String id = Manager.getOrderManager().getOldestOpenOrderRemoteId(Manager.getUser(), (Area) terminal.getArea(), Integer.parseInt(type));

        if (id == null) {

            response = Application.generateResponseMessage(requestEventMessage, Application
                    .generateErrorStatus(Selnoto.getResourceBundle().getString("NO_MORE_ORDER_AVAILABLE")));

        } else {

            response = checkOut(requestEventMessage, store, terminal, id, false);

        }

        return response;

    }

    /**
     * Clears an order by remote id. Only works when no order is checked out; the order is briefly
     * made the working order so it can be written with a cleared date, then unset.
     */
    private static UIResponseEventMessage clear(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId) {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() == null) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                // The per-order write lock is taken inside the order lock and released before it.
                orderSafe.lockWriteLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    if (order != null) {
                        order = Manager.getOrderManager().setOrder(order);
                        Manager.getOrderBackupManager().setOrder(order);
                        order.setClearedDate(new Date());
                        CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, false);
                        Manager.getOrderManager().setOrder(null);
                        // The reply is the area layout order list, reached by extending the
                        // request URL.
                        message.setUrl(message.getUrl() + "areaLayout");
                        ret = orderList(message, store, false, null, false, false, false);
                    } else {
                        ResourceBundle rb = Selnoto.getResourceBundle();
                        ret = Application.generateResponseMessage(
                            message,
                            new Status(true, 0, rb.getString("ORDER_NOT_FOUND"))
                        );                        
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);                
                }
            } else {
                // If the requested order is already checked out it is returned unchanged, not
                // cleared.
                if (Manager.getOrderManager().getOrder().getRemoteId().equals(remoteId)) {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Order(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager())
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "Use checkin endpoint to check in current order before checking out the next order.")
                    );
                }
            }
        } catch (Exception e) {
            ret = Application.generateResponseMessage(
                message, 
                new Status(true, 0, e.getMessage())
            );            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }  
    
    private static UIResponseEventMessage isSendable(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId) throws Exception {        
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    // The third argument is false only for a new, empty quick sale that the order
                    // manager does not hold yet.
                    order.isSendable(
                        store, 
                        false, 
                        !(
                            order.isQuickSale() && 
                            order.isNew() &&
                            order.size() == 0 &&
                            !Manager.getOrderManager().contains(order.getRemoteId())
                        ), 
                        status
                    );
                    ret = Application.generateResponseMessage(
                        message, 
                        status
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, new Status(true, 0, "Use checkout endpoint to check out an order before check if the next order is sendable.")
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }

    private static UIResponseEventMessage checkIn(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId) throws Exception {
        return checkIn(message, store, terminal, remoteId, false, false);
    }
    
    /**
     * With keepOpen and discardSelections, a clone of the order is saved without its selections
     * and no send is made. Otherwise the order is checked for sendability and then sent, merged
     * into an open order with the same name, or discarded if empty.
     */
    protected static UIResponseEventMessage checkIn(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId, boolean keepOpen, boolean discardSelections) throws Exception {        
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // set when the current order was added to an open order with the same name
                boolean addedToOpenOrder = false;
                if (order.getRemoteId().equals(remoteId)) {
                    User user = Manager.getUser();
                    Status status = new Status();
                    if (keepOpen && discardSelections) {
                        order = Manager.getOrderManager().cloneOrder(order);
                        for (MainSelection mainSelection : order.getSelections()) {
                            mainSelection.release();
                        }
                        order.removeAllSelections();
                        CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true);
                    } else if (order.isSendable(
                        store,
                        false, 
                        !(
                            order.isQuickSale() && 
                            order.isNew() &&
                            order.size() == 0 &&
                            !Manager.getOrderManager().contains(order.getRemoteId())
                        ),
                        status
                    )) {
                        // Only a new order with items, no payments, not yet held by the manager
                        // and not a future order is checked for a duplicate name.
                        if (
                            order.isNew() && 
                            order.size() != 0 && 
                            !Manager.getOrderManager().contains(order.getRemoteId()) && 
                            !order.isFutureOrder() &&
                            order.getPaymentCount() == 0
                        ) {
                            Vector<CustomerOrder> duplicates = Manager.getOrderManager().getOpenOrders(order.getName());
                            if (!duplicates.isEmpty()) {
                                // Merging into the first open order with the same name needs a
                                // POST whose CheckInOrder confirms the duplicate name.
                                if (
                                    message.isPost() && 
                                    message.getMappable() instanceof CheckInOrder &&
                                    ((CheckInOrder)message.getMappable()).isDuplicateOrderNameConfirmed()
                                ) {
                                    handleAddCurrentToOrder(store, terminal, user, duplicates.firstElement().getRemoteId(), status);
                                    addedToOpenOrder = true;
                                } else {
                                    // Without confirmation the prompt status takes the place of
                                    // status, so the prompt is what the client receives.
                                    status = Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed");
                                    status.setMessage(Selnoto.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                                }
                            }
                        }
                        if (status.isSuccess()) {
                            Area area = (Area)order.getArea();
                            // A new, empty order with no payments that the manager never held is
                            // dropped rather than sent, and its quick sale id is given back.
                            if (
                                !addedToOpenOrder &&
                                order.isNew() &&
                                order.size() == 0 &&
                                !Manager.getOrderManager().contains(order.getRemoteId()) &&
                                order.getPaymentCount() == 0
                            ) {
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.CANCEL_ORDER, order));
                                if (order.isQuickSale()) {
                                    CustomerOrder.decrementQuickSaleId(store);
                                }
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                                // This logout happens even with keepOpen set, unlike the one
                                // below.
                                if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                    Application.generateLogout(status);
                                }
                            } else {
                                if (!addedToOpenOrder) {
                                    // A cart commit failure is only logged, so the send still goes
                                    // ahead.
                                    try {
                                        SacoaRest.commitCart(store, terminal, order, status);
                                    } catch(Exception e) {
                                        Log.e(e);
                                    }
                                    order = Manager.sendWorkingOrder();
                                    if (order.isQuickSale()) {
                                        // The last quick sale total includes gratuity.
                                        CustomerOrder.setQSLastOrderTotal(order.getTotal() + order.getGratuity());
                                    }
                                    order.release();
                                    Manager.getOrderManager().setOrder(null);
                                }
                                // keepOpen skips both the logout and starting the next quick sale.
                                if (!keepOpen) {
                                    if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                        Application.generateLogout(status);
                                    } else {
                                        if (order.isQuickSale() && !Configuration.getBooleanParam("QS_ONE_ORDER_AT_A_TIME")) {
                                            // An order of type -10 starts its next quick sale with
                                            // the same type; others use the configured quick sale
                                            // type.
                                            if (order.getType() == CustomerOrder.TYPE_DRIVE_THRU) {
                                                Application.generateNextQS(status, CustomerOrder.TYPE_DRIVE_THRU);
                                            } else {
                                                Application.generateNextQS(status, Configuration.getQSOrderType());
                                            }
                                        }
                                    }
                                }
                            }
                            Display.removeLineItems(store, terminal);                        
                        }
                    }
                    ret = Application.generateResponseMessage(
                        message, 
                        status
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, 
                    new Status(true, 0, "Use checkout endpoint to check out an order before checking in the next order.")
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
    
    /**
     * Returns the checked-out order, or null if none. It is sent only when its remote id matches,
     * it is sendable and no duplicate name prompt is needed; a prompt or failure is written into
     * status.
     */
    public static CustomerOrder writeOrder(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId, Status status) {
        CustomerOrder ret = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            ret = Manager.getOrderManager().getOrder();
            if (ret != null && ret.getRemoteId().equals(remoteId)) {
                boolean doWriteOrder = true;
                if (ret.isSendable(
                    store, 
                    false, 
                    !(
                        ret.isQuickSale() && 
                        ret.isNew() &&
                        ret.size() == 0 &&
                        !Manager.getOrderManager().contains(ret.getRemoteId())
                    ),
                    status
                )) {
                    // Unlike checkIn, this duplicate name check also applies to empty orders and
                    // orders with payments.
                    if (
                        ret.isNew() && 
                        !Manager.getOrderManager().contains(ret.getRemoteId()) && 
                        !ret.isFutureOrder()
                    ) {
                        Vector<CustomerOrder> duplicates = Manager.getOrderManager().getOpenOrders(ret.getName());
                        if (!duplicates.isEmpty()) {
                            if (
                                message.isPost() && 
                                message.getMappable() instanceof CheckInOrder &&
                                ((CheckInOrder)message.getMappable()).isDuplicateOrderNameConfirmed()
                            ) {
                                handleAddCurrentToOrder(store, terminal, Manager.getUser(), duplicates.firstElement().getRemoteId(), status);
                            } else {
                                Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed", status);
                                status.setMessage(Selnoto.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                                doWriteOrder = false;
                            }
                        }
                    }
                } else {
                    doWriteOrder = false;
                }
                if (doWriteOrder) {
                    ret = Manager.sendWorkingOrder();
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
    
    private static CustomerOrder writeOrderToServer(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId, Status status) {
        CustomerOrder ret = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            ret = Manager.getOrderManager().getOrder();
            if (ret != null && ret.getRemoteId().equals(remoteId)) {
                // writeOrder takes the same order lock again, so this relies on that lock being
                // reentrant for the current thread.
                ret = writeOrder(message, store, terminal, remoteId, status);
                if (status.isSuccess()) {
                    try {
                        // The server push runs only after a successful local write; a failure is
                        // reported as an error status but keeps the locally written order.
                        Manager.getOrderManager().process(true);
                    } catch (Exception e) {
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(Selnoto.getResourceBundle().getString("SERVER_COMM_ERROR"));
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
    
    private static UIResponseEventMessage isUpdated(UIRequestEventMessage message, String remoteId) {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Map object = new HashMap();
                    // True if the order differs from its backup in any way, including deleted
                    // selections, deleted discounts or changed payments.
                    object.put("isUpdated", 
                        Manager.getOrderBackupManager().isUpdated(order, true, true, true, true, true) ||
                        Manager.getOrderBackupManager().getDeletedMainSelections(order).hasMoreElements() ||
                        Manager.getOrderBackupManager().getDeletedDiscounts(order).hasMoreElements() ||
                        Manager.getOrderBackupManager().hasUpdatedPayments(order)
                    );
                    ret = Application.generateResponseMessage(
                        message, 
                        new MappableMap(object)
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, 
                    new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order.")
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
    
    private static UIResponseEventMessage increasePrice(UIRequestEventMessage message, Store store, String remoteId, String percent) {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    for (MainSelection mainSelection : order.getActiveSelections()) {
                        // Percent is a whole number parsed from text, and a bad value throws out
                        // of this method after the lock is released. Example: price 999 with
                        // percent "15" gives round(999 * 115 / 100.0) = round(1148.85) = 1149;
                        // "-10" lowers the price.
                        mainSelection.setPrice(Math.round(mainSelection.getPrice() * (Long.parseLong(percent) + 100L) / 100.0));
                        mainSelection.setPriceCash(Math.round(mainSelection.getPriceCash() * (Long.parseLong(percent) + 100L) / 100.0));
                        // The credit price may be null; it is scaled only when set, while price
                        // and cash price always are.
                        if (mainSelection.getPriceCredit() != null) {
                            mainSelection.setPriceCredit(Math.round(mainSelection.getPriceCredit() * (Long.parseLong(percent) + 100L) / 100.0));
                        }
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, mainSelection, Manager.getUser()));
                    }
                    Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                    ret = Application.generateResponseMessage(
                        message, 
                        new Order(store, order, Manager.getOrderBackupManager())
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, 
                    new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order.")
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;        
    }    
    
    private static UIResponseEventMessage cancel(UIRequestEventMessage message, Store store, Terminal terminal) {
        return cancel(message, store, terminal, null);
    }    
    
    private static UIResponseEventMessage cancel(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId) {        
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // A null remoteId cancels whichever order is checked out.
                if (remoteId == null || remoteId.equals(order.getRemoteId())) {
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.CANCEL_ORDER, order));
                    undoOrderedSelections(order);
                    boolean failed = false;
                    if (terminal.isKiosk() && order.size() != 0) {
                        try {
                            // Payment details are captured before selections are removed and the
                            // order is rewritten, so the payments can still be matched below.
                            OrderPaymentInfo paymentInfo = order.getPaymentCount() == 0 ? null : new OrderPaymentInfo(store, order);
                            for (MainSelection mainSelection : order.getActiveSelections()) {
                                // Ordered quantities are passed in hundredths and negated to take
                                // them back. Example: absolute quantity 1.5 with multiplier 1
                                // gives -150.
                                order(mainSelection,-(int)Math.round(mainSelection.getAbsoluteQuantity() * 100 * mainSelection.getMultiplierForCalculation()));
                                mainSelection.release();
                            }
                            order.removeAllSelections();
                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                            Manager.getOrderBackupManager().setOrder(order);
                            if (paymentInfo != null) {
                                // Payments are copied first because each cancel below acts on the
                                // working order while this loop runs over its payments.
                                ArrayList<com.selnoto.Payment> payments = new ArrayList();                                
                                for (com.selnoto.Payment payment : order.getPayments()) {
                                    payments.add(payment);    
                                }
                                for (com.selnoto.Payment payment : payments) {
                                    PaymentInfo match = null;
                                    for (PaymentInfo paymentInfoPmt : paymentInfo.getPayments()) {
                                        if (paymentInfoPmt.getRemoteId().equals(payment.getRemoteId())) {
                                            match = paymentInfoPmt;
                                            break;
                                        }
                                    }
                                    if (match != null) {
                                        UIRequestEventMessage msg = new UIRequestEventMessage();
                                        msg.setMappable(match);
                                        PaymentRest.cancel(msg, store, terminal, false);
                                        // Re-read the working order after each payment cancel so
                                        // later steps see the updated order.
                                        order = Manager.getOrderManager().getOrder();
                                    }
                                }
                            }
                            // A non-future order with nothing left due is closed and written
                            // again.
                            if (!order.isFutureOrder() && order.getBalanceDue() == 0) {
                                order.close();
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                            }
                        } catch (Exception e) {
                            // Reported as an error, while the order is still released below.
                            Log.e(e);
                            failed = true;
                        }
                    }
                    order.release();
                    Manager.getOrderManager().setOrder(null);
                    Manager.resetDoNoSendOnPay();
                    // The quick sale id is given back only for orders the manager has never held.
                    if (!Manager.getOrderManager().contains(order.getRemoteId()) &&  order.isQuickSale()) {
                        CustomerOrder.decrementQuickSaleId(Manager.getStore());                    
                    }
                    Display.removeLineItems(store, terminal);   
                    ret = Application.generateResponseMessage(
                        message, 
                        failed ? new Status(true, 0, "The order could not be cancelled.") : new MappableBoolean(true)
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, 
                    new MappableBoolean(false)
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }

    /**
     * Rolls the order back to its backup for every main selection the backup manager reports as
     * updated, then restores deleted ones. Math.round returns a long, so each amount is cast to
     * int.
     */
    private static void undoOrderedSelections(CustomerOrder order) {
        for (MainSelection selection : order.getSelections()) {
            if (Manager.getOrderBackupManager().isUpdated(selection, false, false, false, true, false, false, true, true, true)) {
                MainSelection backupOrderSelection = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                // The amount is in hundredths of a unit, scaled by the multiplier and negated to
                // take back what this selection ordered. For example, quantity 1.5 with multiplier
                // 2 gives -300. The backup is then re-ordered, so quantity 3 backed up as 2 nets
                // -300 then +200.
                order(selection, (int)-Math.round(100 * selection.getQuantity()* selection.getMultiplierForCalculation()));
                // With no backup there is no earlier state, so only the reversal applies.
                if (backupOrderSelection != null) {
                    order(backupOrderSelection, (int)Math.round(100 * backupOrderSelection.getQuantity() * backupOrderSelection.getMultiplierForCalculation()));
                }
                // Sacoa selections are also cancelled for the current store and user.
                if (selection instanceof SacoaSelection) {
                    ((SacoaSelection)selection).cancel(Manager.getStore(), Manager.getUser());
                }
            }
        }
        // Deleted main selections are no longer in getSelections(), so only their backups are
        // re-ordered; there is nothing to reverse.
        for (Enumeration en=Manager.getOrderBackupManager().getDeletedMainSelections(order); en.hasMoreElements(); ) {
            Selection selection = (Selection)en.nextElement();
            Selection backupOrderSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            if(backupOrderSelection != null) {
                order(backupOrderSelection, (int)Math.round(100 * backupOrderSelection.getQuantity() * backupOrderSelection.getMultiplierForCalculation()));
            }
        }
    }

    private static UIResponseEventMessage switchPricing(UIRequestEventMessage eventMessage, Store store, String orderId, 
            String cashPrice) throws Exception {  
        UIResponseEventMessage response = null;
        // The lock is taken before the try, so the finally block unlocks only a lock that was
        // actually acquired.
        Manager.getOrderManager().getOrderLock().lock();  
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order == null) {
                response = Application.generateResponseMessage(eventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling switchPricing."));
            } else {
                // Only the checked-out order can be repriced. Any other id gets an error status.
                if(order.getRemoteId().equals(orderId)) {
                    boolean isCashPrice = Boolean.parseBoolean(cashPrice);
                    // Pricing is switched only when cash pricing is requested or the order is
                    // cash-only.
                    if(isCashPrice || order.isCashOnly()) {
                        order.switchPricing(store, isCashPrice);
                        response = Application.generateResponseMessage(eventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                    }
                } else {
                    response = Application.generateResponseMessage(eventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            }
        } catch(Exception e) {
            // Any failure becomes an error status carrying the exception message, and the lock is
            // still released.
            response = Application.generateResponseMessage(eventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;  
    }    

    private static UIResponseEventMessage getToolsMenu(UIRequestEventMessage eventMessage, Store store, String orderId) {  
        Manager.getOrderManager().getOrderLock().lock();  
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            Map ret = new HashMap();
            // With no order, or an order of type -9, the response is an empty map.
            if(order != null && order.getType() != CustomerOrder.TYPE_REFUND) {
                MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
                boolean isFutureOrder = order.isFutureOrder();
                ResourceBundle rb = ResourceBundle.getInstance(Manager.getUser().getLocale());
                Map orderTypes = new HashMap();
                ArrayList orderMenuArray = new ArrayList();
                ret.put("orderTypes", orderTypes);
                ret.put("menu", orderMenuArray);
                for (Enumeration en=store.getOrderTypes(); en.hasMoreElements(); ) {
                    Integer type = (Integer)en.nextElement();
                    // Types at or below -100, and -9, are left out of the selectable order types.
                    // Keys are the type numbers as strings.
                    if(type > -100 && type != CustomerOrder.TYPE_REFUND) {
                        orderTypes.put(type.toString(), CustomerOrder.getLabel(type, Manager.getUser().getLocale()).toUpperCase());                    
                    }
                }
                // Customer payment is only offered when the payment terminal runs locally
                if(Configuration.getBooleanParam("MODULE_CUSTOMER_PAYMENT") && Manager.getTerminal().getPaymentTerminal() != null
                        && Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()).getPaymentTerminal().getIp().startsWith("127.0.0.")) {
                    Button button = new Button("CUSTOMER_PAYMENT", rb.getString("CUSTOMER_PAYMENT").toUpperCase(), "pay", (UIRequestEventMessage) null);
                    orderMenuArray.add(button.write(mfa, false));
                }
                // Future orders get no split, merge, transfer, new-order, driver, gift, deposit or
                // kitchen-instruction buttons.
                if(!isFutureOrder) {
                    Button button = new Button("ORDER_MENU_SPLIT", rb.getString("ORDER_MENU_SPLIT").toUpperCase(), "split", (UIRequestEventMessage) null);
                    // Split is disabled while the order has any discount.
                    button.setDisabled(order.getDiscountCount() != 0);
                    orderMenuArray.add(button.write(mfa, false));

                    orderMenuArray.add(new Button("ORDER_MENU_MERGE", rb.getString("ORDER_MENU_MERGE").toUpperCase(), "merge", (UIRequestEventMessage) null).write(mfa, false));
                }
                if(Boolean.parseBoolean(store.getParam("SEAT_VIEW"))) {
                    boolean disabled = false;
                    // Print-by-seats is disabled as soon as any X-for-Y rule applies to any active
                    // selection. The two breaks stop both loops at the first match.
                    for (Iterator<Rule> it = order.getRules(XForY.class.getName()).iterator(); it.hasNext();) {
                        XForY xForY = (XForY)it.next();
                        for (MainSelection mainSelection : order.getActiveSelections()) {
                            if(xForY.isApplied(mainSelection)) {
                                disabled = true;
                                break;
                            }
                        }
                        if(disabled) {
                            break;
                        }
                    }
                    Button button = new Button("ORDER_MENU_PRINT_BY_SEATS", rb.getString("ORDER_MENU_PRINT_BY_SEATS").toUpperCase(), 
                            "print", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/printBySeat");
                    // A discount on the order disables it as well.
                    button.setDisabled(order.getDiscountCount() != 0 || disabled);
                    orderMenuArray.add(button.write(mfa, false));
                }

                if(order.isQuickSale()) {
                    Button button = new Button("ORDER_MENU_RE_PRINT_LAST", rb.getString("ORDER_MENU_RE_PRINT_LAST").toUpperCase(), 
                            "print", "POST", "http://localhost/rest/internal/ui/order/reprintLast");
                    // Reprint stays disabled until a last order remote id has been recorded.
                    button.setDisabled(Manager.getOrderManager().getLastOrderRemoteId() == null);
                    orderMenuArray.add(button.write(mfa, false));

                }

                if(!isFutureOrder) {
                    Button button = new Button("ORDER_MENU_TRANSFER", rb.getString("ORDER_MENU_TRANSFER").toUpperCase(), "transfer", (UIRequestEventMessage) null);
                    button.setDisabled(!allowTransfer(order));
                    orderMenuArray.add(button.write(mfa, false));

                    // A new order is offered only when the current order has both an area and an
                    // area location.
                    if(order.getArea() != null && order.getAreaLocation() != null) {
                        orderMenuArray.add(new Button("ORDER_MENU_NEW_ORDER", rb.getString("ORDER_MENU_NEW_ORDER").toUpperCase(), "new-order", (UIRequestEventMessage) null).write(mfa, false));
                    }
                    if(store.hasDeliveryDrivers()) {
                        orderMenuArray.add(new Button("ASSIGN_DRIVER", rb.getString("ASSIGN_DRIVER").toUpperCase(), "driver", (UIRequestEventMessage) null).write(mfa, false));
                    }
                }

                if(Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE"))) {
                    orderMenuArray.add(new Button("SEARCH_ITEM_BAR_CODE", rb.getString("SEARCH_ITEM_BAR_CODE").toUpperCase(), "search", (UIRequestEventMessage) null).write(mfa, false));
                }
                orderMenuArray.add(new Button("SEARCH_ITEM_NAME", rb.getString("SEARCH_ITEM_NAME").toUpperCase(), "search", (UIRequestEventMessage) null).write(mfa, false));

                if(!isFutureOrder) {
                    // Gift is shown when a gift terminal id is set and non-empty, or when the
                    // payment terminal supports 4.
                    if((store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) || 
                            (Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminal().getPaymentTerminal().supports(Payment.PAYMENT_GIFT))) {
                        orderMenuArray.add(new Button("MAIN_MENU_GIFT", rb.getString("MAIN_MENU_GIFT").toUpperCase(), "gift", (UIRequestEventMessage) null).write(mfa, false));
                    }

                    // Deposits need both the customer accounts module and a non-empty bill URL.
                    if(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) && store.getParam("PAYMENT_BILL_URL") != null && store.getParam("PAYMENT_BILL_URL").length() > 0) {
                        orderMenuArray.add(new Button("MAIN_MENU_DEPOSITS", rb.getString("MAIN_MENU_DEPOSITS").toUpperCase(), "deposit", (UIRequestEventMessage) null).write(mfa, false));
                    }

                    orderMenuArray.add(new Button("KITCHEN_INSTRUCTIONS", rb.getString("KITCHEN_INSTRUCTIONS").toUpperCase(), "kitchen-instructions", (UIRequestEventMessage) null).write(mfa, false));
                }

                if(store.getCharityCount(true) > 0) {
                    orderMenuArray.add(new Button("DONATION", rb.getString("DONATION").toUpperCase(), "donation", (UIRequestEventMessage) null).write(mfa, false));
                }
                
            }
            // The response is built while the lock is held, so the menu matches the order state it
            // was read from.
            return Application.generateResponseMessage(eventMessage, new MappableMap(ret));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();  
        }        
    }    

    /**
     * List order is button order. An empty list is returned when no order is checked out.
     */
    private static UIResponseEventMessage getPaymentTypes(UIRequestEventMessage eventMessage, Store store, Terminal terminal) {  
        ArrayList<Mappable> list = new ArrayList<>();
        Manager.getOrderManager().getOrderLock().lock();  
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                Boolean demoMode = Configuration.getBooleanParam("DEMO_MODE");
                if(store.isPaymentTypeSupported(Payment.PAYMENT_CASH)) {
                    list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_CASH));
                    // Each foreign currency code adds its own cash button.
                    if(store.getStoreHistoryForeignCurrencyCodeCount() > 0) {
                        for (String foreignCurrencyCode : store.getStoreHistoryForeignCurrencyCodes()) {
                            list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_CASH, foreignCurrencyCode));                        
                        }
                    }            
                }
                // A null DEMO_MODE counts as not demo. In demo mode only cash buttons, including
                // the foreign-currency ones, are offered.
                if(demoMode == null || !demoMode.booleanValue()) {
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT)) {
                        Button button = OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_CREDIT);
                        // The credit button is listed but disabled unless the configuration
                        // handles credit.
                        button.setDisabled(!Configuration.handleCredit());
                        list.add(button);
                    }

                    if(store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_EXT_CREDIT));
                    }

                    if(store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT_AUTH_ONLY)) {
                        // Type 10 is listed only for orders not of type -9, and only when one of
                        // these holds: this terminal's payment terminal supports 10, there is no
                        // payment terminal and authorize is supported, or the store has no payment
                        // terminals at all.
                        if(order.getType() != CustomerOrder.TYPE_REFUND && ((terminal.getPaymentTerminal() != null && terminal.getPaymentTerminal().supports(Payment.PAYMENT_CREDIT_AUTH_ONLY)) || 
                            (terminal.getPaymentTerminal() == null && Configuration.supportsAuthorize(store, terminal)) || !store.getPaymentTerminals(true, true).iterator().hasNext())) {
                            list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_CREDIT_AUTH_ONLY));
                        }
                    }

                    if(store.isPaymentTypeSupported(Payment.PAYMENT_DEBIT)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_DEBIT));
                    }            
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_EXT_DEBIT)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_EXT_DEBIT));
                    }            
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_GIFT)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_GIFT));
                    }            
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_EXT_GIFT)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_EXT_GIFT));
                    }            
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_COUPON)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_COUPON));
                    }            
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_CHECK)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_CHECK));
                    }            
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_BILL)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_BILL));
                    }            
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_ROOM_CHARGE)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_ROOM_CHARGE));
                    }                        
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_PLAY_CARD)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_PLAY_CARD));
                    }                        
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_OTHER)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, Payment.PAYMENT_OTHER));
                    }                        

                    // Custom payment types are identified by their negated id
                    for(CustomPaymentType customPaymentType : store.getCustomPaymentTypes()) {
                        if(!customPaymentType.isDisabled()) {
                            // Custom types are passed as the negated id, so id 7 becomes -7. It
                            // falls to the default case of getPaymentTypeButton and gets no icon.
                            list.add(OrderRest.getPaymentTypeButton(store, order, (int)-customPaymentType.getId()));
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();  
        }
        return Application.generateResponseMessage(eventMessage, list);
    }

    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int type) {
        return getPaymentTypeButton(store, order, type, null);
    }
    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int type, String foreignCurrencyCode) {
        String locale = Selnoto.getResourceBundleLocale();
        // Only foreign-currency cash buttons use the currency code as id. For example, "EUR" gives
        // id "EUR" and the label suffix " (EUR)". All other buttons use the type number as a
        // string.
        String id = type == Payment.PAYMENT_CASH && foreignCurrencyCode != null ? foreignCurrencyCode :Integer.valueOf(type).toString();
        String label = Payment.getLabel(store, type, locale) + (foreignCurrencyCode == null ? "" : " (" + foreignCurrencyCode + ")");
        Button button = new Button(id, label);
        switch(type) {
            case Payment.PAYMENT_CASH : 
                button.setIconUrl("cash");
                break;
            case Payment.PAYMENT_CREDIT :
            case Payment.PAYMENT_EXT_CREDIT :
                button.setIconUrl("credit");
                break;
            case Payment.PAYMENT_DEBIT :
            case Payment.PAYMENT_EXT_DEBIT :
                button.setIconUrl("debit");
                break;
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                button.setIconUrl("credit");
                // Repeats the order-type check made when the list is built, so the button is
                // disabled however it is reached.
                button.setDisabled(order.getType() == CustomerOrder.TYPE_REFUND);
                break;
            case Payment.PAYMENT_EXT_GIFT:
            case Payment.PAYMENT_GIFT:
                button.setIconUrl("gift");
                break;
            case Payment.PAYMENT_COUPON:
                button.setIconUrl("coupon");
                break;
            case Payment.PAYMENT_CHECK:
                button.setIconUrl("check");
                break;
            case Payment.PAYMENT_ROOM_CHARGE:
                button.setIconUrl("room-charge");
                // Room charge is disabled once the order has a payment, but only when
                // ROOM_CHARGE_SEND_GROUPS is true.
                button.setDisabled(Boolean.parseBoolean(store.getParam("ROOM_CHARGE_SEND_GROUPS")) && order.getPaymentCount() != 0);
                break;
            case Payment.PAYMENT_BILL:
                button.setIconUrl("bill");
                break;
            case Payment.PAYMENT_PLAY_CARD:
                button.setIconUrl("sacoa");
                break;
            // Any other type, including negated custom ids, keeps no icon and stays enabled.
            default:
                break;
        }
        return button;
    }

    private static UIResponseEventMessage selectPaymentType(UIRequestEventMessage message, Store store,
            Terminal terminal) throws Exception {
        NewPaymentInfo newPaymentInfo = (NewPaymentInfo)message.getMappable();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // Reprices the order for cash (type 1) or non-cash. The returned flag says whether
                // the order must be rewritten before its amounts are read again.
                boolean redraw = order.switchPricingNewPayment(store, newPaymentInfo.getType() == Payment.PAYMENT_CASH);
                // Taken before any rounding or rewrite. It is the base that cash rounding is
                // applied to further down.
                long originalAmount = newPaymentInfo.getOriginalAmount(order);
                newPaymentInfo.getOriginalAmountBeforeTax(order);
                long originalGratuity = newPaymentInfo.getOriginalGratuity(order);
                boolean tipEnabled = Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"));
                boolean supportedByPaymentTerminal = terminal.isSupportedByPaymentTerminal(store, newPaymentInfo.getType());
                // Card data is keyed on the payment terminal only when the terminal supports the
                // type and the type is 2, 3 or 10.
                boolean paymentTerminalEntry = supportedByPaymentTerminal && (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_DEBIT || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY);
                boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));

                newPaymentInfo.setForceDisabled(newPaymentInfo.getType() != Payment.PAYMENT_BILL && newPaymentInfo.getType() != Payment.PAYMENT_CREDIT);
                newPaymentInfo.setSplitBySeatsDisabled(!seatView); // Disable by Seats if the store is NOT using seat view
                // && binds tighter than ||. The external-terminal setting only affects types 2 and
                // 10; terminal support or cash alone disables the number.
                newPaymentInfo.setNumberDisabled(supportedByPaymentTerminal || (newPaymentInfo.getType() == Payment.PAYMENT_CASH) || (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) && Configuration.handleCreditThroughExternalTerminal()); // No number input for credit/auth-only handled by an external terminal
                // The name is enabled for type 7, and for type 12 only when
                // ROOM_NUMBER_ALPHA_NUMERIC is true.
                newPaymentInfo.setNameDisabled(newPaymentInfo.getType() != Payment.PAYMENT_BILL && (newPaymentInfo.getType() != Payment.PAYMENT_ROOM_CHARGE || !Boolean.parseBoolean(store.getParam("ROOM_NUMBER_ALPHA_NUMERIC"))));

                // Disable EXP DATE if handled by the payment terminal
                newPaymentInfo.setExpDateDisabled( // Input expiration date
                        supportedByPaymentTerminal || ((newPaymentInfo.getType() != Payment.PAYMENT_CREDIT && newPaymentInfo.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) || Configuration.handleCreditThroughExternalTerminal())
                                && newPaymentInfo.getType() != Payment.PAYMENT_COUPON && newPaymentInfo.getType() != Payment.PAYMENT_DEBIT && newPaymentInfo.getType() != Payment.PAYMENT_GIFT);
                newPaymentInfo.setManualEntryDisabled(!paymentTerminalEntry); // Manual entry only for terminal-driven payments
                // Order type -9 disables tendered regardless of payment type. Otherwise only
                // non-cash types with neither cash back nor tendered allowed are disabled.
                newPaymentInfo.setTenderedDisabled((order.getType() == CustomerOrder.TYPE_REFUND) ||
                        newPaymentInfo.getType() != Payment.PAYMENT_CASH && !store.allowCashBack(newPaymentInfo.getType()) && !store.allowTendered(newPaymentInfo.getType())); // rules-based on tendered enablement
                newPaymentInfo.setSubTotalDisabled(false); // Always allow to change subtotal even if before-tax only
                newPaymentInfo.setCashBack(Payment.showCashBack(store, newPaymentInfo.getType()));
                newPaymentInfo.setGratuityDisabled(newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY); // Gratuity disabled for auth-only
                newPaymentInfo.setTipDisabled((supportedByPaymentTerminal || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY)  // Tip disabled for terminal payments and auth-only
                        || (newPaymentInfo.getType() == Payment.PAYMENT_CASH &&  // Disable for cash
                        (newPaymentInfo.getType() != Payment.PAYMENT_CASH || !tipEnabled))); // if cash tips are not allowed
                newPaymentInfo.setSecurityCodeDisabled(supportedByPaymentTerminal || ((newPaymentInfo.getType() != Payment.PAYMENT_CREDIT && newPaymentInfo.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) || Configuration.handleCreditThroughExternalTerminal())); // Disabled security code checking for integrated payment terminals
                newPaymentInfo.setInfoDisabled(newPaymentInfo.getForeignCurrencyCode() != null); // Disable if current currency is foreign
                newPaymentInfo.setCashButtonsDisabled(order.getType() == CustomerOrder.TYPE_REFUND ||
                        newPaymentInfo.getType() != Payment.PAYMENT_CASH && !store.allowCashBack(newPaymentInfo.getType())); // Disable cash buttons for non-cash types and rules-based on cash button enablement

                // Split stays enabled when no split is set, when the split total is missing, or
                // when the split count is exactly 1.
                newPaymentInfo.setSplitDisabled((newPaymentInfo.getSplit() != null && newPaymentInfo.getSplitTotal() != null && newPaymentInfo.getSplit().intValue() != 1) ||
                        newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY); // Disable SPLIT for an already split payment and for auth-only

                // Set the order QR code
                newPaymentInfo.setQrCode(order.getNosherPayUrl(Manager.getTerminal().isKiosk(), false));

                if(newPaymentInfo.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY && isCreditOrDebit(newPaymentInfo.getType())){
                    isCreditOrDebit(newPaymentInfo.getType());
                }
                // Card data, name and number from any earlier selection are cleared, so a type
                // switch starts with empty entry fields.
                newPaymentInfo.setPaymentCardData(null);
                newPaymentInfo.setName(null);
                newPaymentInfo.setNumber(null);
                newPaymentInfo.setManualEntry(true);

                // Roundin' 
                boolean roundOnCash = Configuration.getBooleanParam("TS_ROUND_ON_CASH");
                // When rounding is configured the order always changes (rounding is added or
                // removed), so a rewrite is forced. Cash in a foreign currency has its rounding
                // removed.
                if (roundOnCash) {
                    if (newPaymentInfo.getType() == Payment.PAYMENT_CASH && newPaymentInfo.getForeignCurrencyCode() == null) {
                        // Rounds on the pre-rewrite amount plus gratuity, unless gratuity is off
                        // by default for this type. For example, 1000 + 150 rounds 1150.
                        CustomerOrder.addRounding(store, Manager.getUser(), originalAmount + (store.noGratuityByDefault(newPaymentInfo.getType()) ? 0L : originalGratuity));
                    } else {
                        CustomerOrder.removeRounding();
                    }
                    redraw = true;
                }

                if (redraw) {
                    // The rewrite replaces the order reference. Everything below reads the
                    // rewritten order, including the totals sent back at the end.
                    order = writeOrder(message, store, terminal, order.getRemoteId(), new Status());
                    newPaymentInfo.setOrder(new Order(store, order, Manager.getOrderBackupManager()));
                    
                }
                if( newPaymentInfo.getSeat() != null){
                    Log.p("********** splitOrderBySeats (selectPaymentType) **********");
                   // Captured from the whole order before splitting. The per-seat tip cap comes
                   // from what is still unassigned across all seats.
                   long gratuitySugested = order.getGratuitySuggested();
                   long gratuity = order.getGratuity();
                   TreeMap<Integer, CustomerOrder> hmSplitedSeats = Manager.getOrderManager().splitOrderBySeats(order);
                   for (Integer iKey : hmSplitedSeats.keySet()) {
                       CustomerOrder coCustomerOrder = hmSplitedSeats.get(iKey);
                       if(newPaymentInfo.getSeat() == iKey){

                           long remGratuitySugested = coCustomerOrder.getGratuitySuggested() - order.getGratuityBySeat(iKey);
                           long amoutCustomerOrder = Math.abs(coCustomerOrder.getTotal()) - order.getAmountPaidBySeat(iKey);
                           // The seat gets the smaller of the order's remaining gratuity and the
                           // seat's remaining suggestion. With 500 suggested and 200 taken, 300
                           // remains. A seat suggestion of 250 yields 250; a suggestion of 400
                           // yields 300.
                           long remTipAmount = gratuitySugested - gratuity;
                           if (remTipAmount > 0L) {
                               if (remTipAmount >= remGratuitySugested) {
                                    newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0L : remGratuitySugested);
                               } else {
                                   newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0L : remTipAmount);
                               }
                           } else {
                               newPaymentInfo.setGratuity(0L);
                           }
                           // A seat total of 1200 with 200 paid leaves 1000. With 80 tax the
                           // before-tax amount is 920. An overpaid seat is clamped to 0 here but
                           // not in the total.
                           long remSubtotalAmount = amoutCustomerOrder - coCustomerOrder.getTax();
                           remSubtotalAmount = remSubtotalAmount < 0L ? 0L : remSubtotalAmount;
                           if (store.beforeTaxOnly(newPaymentInfo.getType())) {// consider the new order subtotal value
                               newPaymentInfo.setSubTotal(remSubtotalAmount);
                           } else {// consider the new order total (subtotal + tax)
                               newPaymentInfo.setSubTotal(amoutCustomerOrder);
                           }
                       }
                       // Every split copy is released, whether or not it matched the requested
                       // seat.
                       coCustomerOrder.release();
                   }
                }else{
                    // Now do pricing modifications
                    long amount = newPaymentInfo.getOriginalAmount(order);
                    long amountaftertax = newPaymentInfo.getOriginalAmountBeforeTax(order);
                    long gratuity = newPaymentInfo.getOriginalGratuity(order);
                    if (store.beforeTaxOnly(newPaymentInfo.getType())) {// consider the new order subtotal value
                        newPaymentInfo.setSubTotal(amountaftertax);
                    } else {// consider the new order total (subtotal + tax)
                        newPaymentInfo.setSubTotal(amount);
                    }
                    newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0L : gratuity); // Do not show gratuity if it has been disabled for this payment type

                    if (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) { // Auth-only
                        // A missing CREDIT_AUTH_ONLY_AMOUNT means 0, and that leaves the subtotal
                        // editable. A non-numeric value throws out of the method; the lock is
                        // still released.
                        long authAmount = store.getParam("CREDIT_AUTH_ONLY_AMOUNT") == null ? 0L : Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                        newPaymentInfo.setSurcharge(Payment.calculateSurcharge(store, authAmount)); // Surcharge for auth
                        newPaymentInfo.setSubTotal(authAmount);
                        newPaymentInfo.setTip(0L);
                        newPaymentInfo.setGratuity(0L);
                        newPaymentInfo.setTenderedDisabled(true);
                        newPaymentInfo.setSubTotalDisabled(authAmount != 0L);
                        newPaymentInfo.setTipDisabled(true);
                        newPaymentInfo.setGratuityDisabled(true);
                    }
                }

                // Same check as tipEnabled. Cash tip is zeroed even when the seat or auth-only
                // path set it.
                if (newPaymentInfo.getType() == Payment.PAYMENT_CASH && !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    newPaymentInfo.setTip(0L); // Do not show tip if it has been disabled for cash
                }
                // Runs after the auth-only override, so the surcharge follows the final subtotal.
                // Types 2, 8 and 10 carry a surcharge; all others are reset to 0.
                if (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_EXT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    newPaymentInfo.setSurcharge(Payment.calculateSurcharge(store, newPaymentInfo.getSubTotal())); // Default surcharge
                } else {
                    newPaymentInfo.setSurcharge(0L);
                }
                if (Payment.showCashBack(store, newPaymentInfo.getType())) { // Always set tendered to zero if cash back is supported
                    newPaymentInfo.setTendered(0L);
                } else { // Default tendered
                    // Default tendered covers the whole charge. For example, 1000 subtotal + 30
                    // surcharge + 150 gratuity + 0 tip gives 1180.
                    newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
                }
                // Applied last so a disabled tendered field always reads 0, whatever default was
                // computed above.
                if (newPaymentInfo.isTenderedDisabled()) { // Do not allow for some payment types
                    newPaymentInfo.setTendered(0L);
                }

                // Now do foreign currency exchange
                if (newPaymentInfo.getType() == Payment.PAYMENT_CASH && newPaymentInfo.getForeignCurrencyCode() != null) { // Cash is the only supported payment type for foreign currency
                    Long rate = store.getExchangeRate(newPaymentInfo.getForeignCurrencyCode());
                    long fSubTotal = Payment.exchangeToForeignCurrency(rate, newPaymentInfo.getSubTotal());
                    long fGratuity = Payment.exchangeToForeignCurrency(rate, newPaymentInfo.getGratuity());
                    long fTip = Payment.exchangeToForeignCurrency(rate, newPaymentInfo.getTip());
                    // Foreign tendered is recomputed from the converted parts and excludes
                    // surcharge, which is zeroed next.
                    long fTendered = fSubTotal + fGratuity + fTip;

                    newPaymentInfo.setTendered(fTendered);
                    newPaymentInfo.setSubTotal(fSubTotal);
                    newPaymentInfo.setGratuity(fGratuity);
                    newPaymentInfo.setTip(fTip);
                    newPaymentInfo.setSurcharge(0L); // No surcharges for foreign currencies
                }
                // Order totals stay in the store currency even when the payment amounts above were
                // converted.
                newPaymentInfo.setOrderTotal(order.getTotal());
                newPaymentInfo.setOrderTaxTotal(order.getTax());
                newPaymentInfo.setOrderCompTotal(order.getCompTotal());
                newPaymentInfo.setOrderDiscountTotal(order.getDiscountTotal());
                newPaymentInfo.setTipAndGratuityBeforeCompAndDisc(order.isTipAndGratuityBeforeCompAndDisc());
                newPaymentInfo.setTipAndGratuityAfterTax(order.isTipAndGratuityAfterTax());
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return Application.generateResponseMessage(message, newPaymentInfo);
    }
    
    /**
     * Reports, for each seat of the working order, whether its balance is settled. No working
     * order gives an empty list.
     */
    private static UIResponseEventMessage getSeatInfo(UIRequestEventMessage message, Store store,
            Terminal terminal) throws Exception {
        ArrayList<Mappable> lst = new ArrayList<>();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                TreeMap<Integer, CustomerOrder> hmSplitedSeats = Manager.getOrderManager().splitOrderBySeats(order);
                for (Integer iKey : hmSplitedSeats.keySet()) {
                    CustomerOrder coCustomerOrder = hmSplitedSeats.get(iKey);
                    // Only an exact zero marks the seat paid. An overpaid seat has a negative
                    // remainder and is reported unpaid.
                    long reaminingAmount = Math.abs(coCustomerOrder.getTotal()) - order.getAmountPaidBySeat(iKey.intValue());
                    lst.add(new SeatInfo(iKey.intValue(), reaminingAmount == 0L));
                    // Each split copy is released after its entry is added.
                    coCustomerOrder.release();
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return Application.generateResponseMessage(message, lst);
    }
    
    /**
     * Reads an order by id under that id's read lock in the order safe, not the working-order
     * lock. An unknown id returns an error status with a localized message.
     */
    private static UIResponseEventMessage getOrder(UIRequestEventMessage message, Store store, 
            String orderId) {
        ObjectSafe objectSafe = Manager.getOrderManager().getOrderSafe();
        objectSafe.lockReadLock(orderId);
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
            if (order != null) {
                return Application.generateResponseMessage(message, new Order(store, order, null));
            } else {
                ResourceBundle bundle = ResourceBundle.getInstance(Manager.getUser().getLocale());
                return Application.generateResponseMessage(message, new Status(true, 0, bundle.getString("ORDER_NOT_FOUND")));
            }
        } finally {
            objectSafe.unlockReadLock(orderId);
        }
    }

    private static UIResponseEventMessage getWorkingOrder(UIRequestEventMessage message, Store store) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
            } else {
                // No checked-out order is not an error; a plain success status is returned instead
                // of an order.
                return Application.generateResponseMessage(message, new Status()); // Success
            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Fetches an archived order from the store's server, authenticating with the store id and the
     * device UDID. Any failure is recorded in the status and null is returned.
     */
    private static CustomerOrder getArchivedOrder(Store store, long id, Status status) throws Exception {
        CustomerOrder coArchivedCustomerOrder = null;
        try {
            int socketConnectTimeout = Configuration.getSocketConnectTimeout();
            int socketReadTimeout = Configuration.getSocketReadTimeout();
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + 
                    "/order/" + id).timeout(socketConnectTimeout).
                    readTimeout(socketReadTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout, status);
            // The order is parsed only on a successful fetch. On failure the caller gets null and
            // reads the reason from the status.
            if (status.isSuccess()) {
                MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                coArchivedCustomerOrder = mappingFactory.create(CustomerOrder.class, 
                        ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
            }
        } catch (Exception ex) {
            status.setError(true);
            status.setMessage(ex.getMessage());
        }
        return coArchivedCustomerOrder;
    }
    
    private static UIResponseEventMessage getArchivedOrder(UIRequestEventMessage message, Store store, 
            String id) throws Exception {
        Status status = new Status();
        // A non-numeric id throws here, before any fetch, and is not turned into a status.
        CustomerOrder coArchivedCustomerOrder = getArchivedOrder(store, Long.parseLong(id), status);
        if (coArchivedCustomerOrder != null) {
            try {
                return Application.generateResponseMessage(message, new Order(store, coArchivedCustomerOrder, null));
            } finally {
                // Release runs after the response has been built from the order.
                coArchivedCustomerOrder.release();
            }
        }
        return Application.generateResponseMessage(message, status);
    }

    private static UIResponseEventMessage incrementSelections(UIRequestEventMessage message, Store store,
            Terminal terminal, String workingOrderRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // Requests must name the order currently checked out. Any other id is rejected
                // rather than applied to the wrong order.
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    // The overload takes the same order lock again while it is held here, so that
                    // lock must be reentrant.
                    return incrementSelections(message, store, terminal, workingOrderRemoteId, getSelections(order, message));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage incrementRecipeGroupSelection(UIRequestEventMessage message, Store store,
            Terminal terminal, String workingOrderRemoteId, String recipeGroupRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    return incrementSelections(message, store, terminal, workingOrderRemoteId, getSelections(store, order, recipeGroupRemoteId));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementRecipeGroupSelection."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Adds one unit to each selection. With a charge rule, or when
     * USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE is set, the unit is added as a duplicate line;
     * otherwise the quantity is raised in place.
     */
    private static UIResponseEventMessage incrementSelections(UIRequestEventMessage message, Store store,
            Terminal terminal, String workingOrderRemoteId, ArrayList<MainSelection> selections) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    ArrayList<String> modifiedRecipeGroups = new ArrayList<>();
                    message.getForcedByUser(store);
                    Status lastError = new Status();
                    for (MainSelection selection : selections) {
                        // Only a result of 1 lets the selection be incremented. Other results skip
                        // it, with any reason left in lastError.
                        int allowed = allowDuplicate(message, store, selection, 1, lastError);
                        if (allowed == 1) {
                            boolean modified = true;
                            if (order.hasSelectionChargeRule(selection) || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE")) {
                                // Only one duplicate per recipe group
                                if (!selection.hasSelectionGroupRemoteId() || !modifiedRecipeGroups.contains(selection.getSelectionGroupRemoteId())) {
                                    modified = false;
                                    MainSelection newSelection = duplicateSelection(message, store, selection, lastError);
                                    // A failed duplicate leaves modified false, so no display lock
                                    // or add-item activity is fired for it.
                                    if (newSelection != null) {
                                        newSelection.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            modifiedRecipeGroups.add(selection.getSelectionGroupRemoteId());
                                        }
                                        modified = true;
                                    } 
                                } else {
                                    modified = false;
                                }
                            } else {
                                selection.setQuantity(selection.getQuantity() + 1);
                                // The multiplier is passed as a whole percentage. For example, 1.5
                                // becomes 150.
                                order(selection, (int)Math.round(selection.getMultiplierForCalculation() * 100d));
                            }
                            if (modified) {
                                Display.displaySelectionLock(selection, false);
                                Manager.fireAddItemActivity(selection, 1, store, terminal, Manager.getUser(), true);
                            }
                        }
                    }
                    // Only the last error message reaches the response, even if several selections
                    // were refused.
                    return getSelectionsMenu(message, store, workingOrderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), lastError.getMessage());
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage incrementSideSelection(UIRequestEventMessage message, Store store,
            Terminal terminal, String workingOrderRemoteId, String selectionRemoteId, String sideSelectionRemoteId, Integer quantity) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    SideSelection sideSelection = (SideSelection)selection.getSelection(sideSelectionRemoteId);
                    // A null quantity counts as 1. Zero or a negative quantity adds nothing, but
                    // the activity is still fired with that quantity.
                    for (int i = 0; i < (quantity == null ? 1 : quantity.intValue()); i++) {
                        selection.add(sideSelection);
                    }
                    // The side selection takes the hold state of its parent selection.
                    sideSelection.setHold(selection.getHold()); 
                    Display.displaySelectionLock(selection, false);
                    Manager.fireAddItemActivity(sideSelection, quantity == null ? 1 : quantity.intValue(), store, terminal, Manager.getUser(), false);
                    return getSideSelectionMenu(message, store, workingOrderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selectionRemoteId, sideSelectionRemoteId);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "3."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Reentrant use of the order lock, as in incrementSelections; the overload locks again while
     * this lock is held.
     */
    private static UIResponseEventMessage decrementSelections(UIRequestEventMessage message, Store store,
            String workingOrderRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    return decrementSelections(message, store, workingOrderRemoteId, getSelections(order, message));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Removes the selections of one recipe group from the checked-out order, then returns the
     * refreshed selections menu.
     */
    private static UIResponseEventMessage decrementRecipeGroupSelection( UIRequestEventMessage message, Store store,
                                                                         String orderRemoteId, String recipeGroupRemoteId) throws Exception {
        UIResponseEventMessage response;
        // The lock is taken before the try, so the finally block never unlocks a lock that was not
        // acquired.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    // decrementSelections takes the same order lock again while it is held here,
                    // so this path relies on the lock being reentrant.
                    response = decrementSelections(message, store, orderRemoteId, getSelections(store, order, recipeGroupRemoteId));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementRecipeGroupSelection."));
            }
        } catch(Exception ex) {
            // Every exception, including a failed cast or lookup, is turned into an error status
            // carrying the exception message.
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Sets a side selection to an absolute quantity by delegating to the increment or decrement
     * handler, both of which take the order lock again. With a current quantity of 3, a request of
     * 5 adds 2, a request of 1 removes 2, and a request of 0 removes all.
     */
    private static UIResponseEventMessage quantitySideSelection( UIRequestEventMessage message, Store store,
                                                                 Terminal terminal, String orderRemoteId, String mainSelectionRemoteId,
                                                                 String defaultSelectionsKey, String quantity) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection mainSelection = (MainSelection)order.getSelection(mainSelectionRemoteId, true);
                    SideSelection item = (SideSelection)mainSelection.getSelection(defaultSelectionsKey);
                    // A non-numeric quantity throws NumberFormatException, which the catch below
                    // reports as an error status.
                    int qty = Integer.parseInt(quantity);
                    // When the requested quantity equals the current one, neither branch runs and
                    // the method returns null.
                    if (item.getQuantity() < qty) {
                        // Increment
                        response = incrementSideSelection(message, store, terminal, orderRemoteId, mainSelectionRemoteId, defaultSelectionsKey, qty - item.getQuantity());
                    } else if (item.getQuantity() > qty) {
                        // Decrement
                        response = decrementSideSelection(message, store, terminal, orderRemoteId, mainSelectionRemoteId, defaultSelectionsKey, qty == 0, item.getQuantity() - qty);
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySideSelection."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    private static UIResponseEventMessage decrementSelections( UIRequestEventMessage message, Store store,
                                                               String orderRemoteId, ArrayList<MainSelection> mainSelections) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    String reason = getReason(message);
                    Status status = new Status();
                    decrementSelections(message, order, mainSelections, false, reason, status);
                    response = status.isSuccess() ? getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), null) : Application.generateResponseMessage(message, status);
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Removes units of one side selection. With all set, the whole quantity is removed; otherwise
     * quantity units are removed, or one unit when quantity is null.
     */
    private static UIResponseEventMessage decrementSideSelection( UIRequestEventMessage message, Store store,
                                                                  Terminal terminal, String orderRemoteId, String mainSelectionRemoteId,
                                                                  String defaultSelectionsKey, boolean all,
                                                                  Integer quantity) throws Exception {
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection mainSelection = (MainSelection)order.getSelection(mainSelectionRemoteId, true);
                    SideSelection item = (SideSelection) mainSelection.getSelection(defaultSelectionsKey);
                    MainSelection.Side side = mainSelection.getSide(item);
                    OrderBackupManager orderBackupManager = Manager.getOrderBackupManager();
                    SideSelection osi = (SideSelection) orderBackupManager.getBackupOrderSelection(item);
                    int backupQuantity = item.getQuantity();

                    // startAt is the per-unit count logged as remaining: 0 when removing all,
                    // otherwise the current quantity minus the units removed.
                    int startAt = 0;
                    int removeQuantity = 0;
                    if( !all ) {
                        startAt = item.getQuantity() - (quantity == null ? 1 : quantity);
                    }

                    if( all ) {
                        removeQuantity = item.getQuantity();
                    } else if( quantity == null ) {
                        removeQuantity = 1;
                    } else {
                        removeQuantity = quantity;
                    }

                    // Items not yet covered by the backup order can be removed freely
                    boolean control = osi == null || ( !all && osi.getQuantity() < item.getQuantity() );
                    Status status = new Status();

                    // Permission is checked only when control is false, because the ||
                    // short-circuits. For example, with a backup quantity of 2 and a current
                    // quantity of 3, a partial removal needs no grant, but removing all does.
                    if( control || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, item), status) ) {
                        // Removing a charged side from a backed-up item is logged
                        if( !control && ( side.getExtraCount() != 0 ||
                                ( side.getDefaultCount() == 0 && item.getAdditionPrice() != 0 ) ) ) {
                            boolean required = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                            boolean reasonRequired = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
                            String reason = getReason(message);
                            User user = message.getForcedByUser(store);
                            // An empty reason is accepted unless ENFORCE_COMMENTS is also true. A
                            // missing reason always triggers a prompt when reasons are required.
                            if( reasonRequired && ( reason == null || ( required && reason.isEmpty() ) ) ) {
                                status = Application.generatePromptForReason();
                            } else {
                                // price is the charge for the units being removed. With a charge
                                // of 300 and a quantity of 3, a partial removal gives 100 (integer
                                // division), while removing all gives 300.
                                long price = all ? side.getCharge() : side.getCharge() / item.getQuantity();
                                long totalDeduction = mainSelection.getAbsoluteQuantity() * side.getCharge();
                                // Continuing that example with an absolute main quantity of 2:
                                // before 600, after 600 - 200 = 400. A missing forcing user is
                                // logged as -1.
                                OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), Manager.getUser().getId(), user == null ? -1 : user.getId(), OrderActivityLog.REMOVE_SIDE_SELECTION, mainSelection.getAbsoluteQuantity() * backupQuantity, mainSelection.getAbsoluteQuantity() * startAt, totalDeduction, totalDeduction - (mainSelection.getAbsoluteQuantity() * price), item.getNameIncludingMultiplierAndPrefix(), reason);
                                order.add(log);
                            }
                        }
                        // A reason prompt leaves the status in error, so nothing is removed until
                        // the request is repeated with a reason.
                        if( !status.isError() ) {

                            Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_SIDE, item, removeQuantity));
                            // Each remove call takes off one unit, so it is called once per unit
                            // being removed.
                            for(int i = 0; i < removeQuantity; i++){
                                mainSelection.remove(item);
                            }

                            // The item is released only after all units are gone, and only if none
                            // remain in the main selection.
                            if (!mainSelection.contains(item)) {
                                item.release();
                            }
                            Display.displaySelection(order, mainSelection, false);
                        }
                    }
                    if (status.isError()) {
                        response = Application.generateResponseMessage(message, status);
                    } else {
                        response = getSideSelectionMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), mainSelectionRemoteId, defaultSelectionsKey);
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSideSelection."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Changes the multiplier of a main selection. If the selection belongs to a selection group,
     * every selection in that group gets the new multiplier.
     */
    private static UIResponseEventMessage multiplySelection( UIRequestEventMessage message, Store store,
                                                             Terminal terminal, String orderRemoteId, String mainSelectionRemoteId,
                                                             String multiplier) throws Exception {
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection mainSelection = (MainSelection)order.getSelection(mainSelectionRemoteId);
                    Vector<MainSelection> mainSelections = new Vector<MainSelection>();
                    if( mainSelection.hasSelectionGroupRemoteId() ) {
                        mainSelections = order.getSelectionGroup(mainSelection.getSelectionGroupRemoteId());
                    } else {
                        mainSelections.addElement(mainSelection);
                    }
                    // A non-numeric multiplier throws NumberFormatException, which becomes an
                    // error status in the catch below.
                    Status status = changeMultiplierSelections(message, store, mainSelections, Integer.parseInt(multiplier));
                    response = status.isSuccess() ? getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), null) : Application.generateResponseMessage(message, status);
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling multiplySelection."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    private static UIResponseEventMessage quantitySelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderExternalId, String selectionExternalId, String quantity) throws Exception {
        // The order lock is held for the whole edit, so the checked-out order cannot change
        // between the id check and the changes below. Every return path, including the catch,
        // unlocks in finally.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            final CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderExternalId)) {
                    String note = null;
                    MainSelection selection = (MainSelection)order.getSelection(selectionExternalId);
                    ResourceBundle rb = Selnoto.getResourceBundle();
                    // For a grouped selection the quantity is the group total, not this line's own
                    // quantity.
                    int prevQuantity = selection.hasSelectionGroupRemoteId() ? order.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId()) : selection.getQuantity();
                    // A non-numeric quantity throws NumberFormatException, which reaches the catch
                    // and comes back as an error status.
                    int newQuantity = Integer.parseInt(quantity);
                    if (newQuantity < 0) {
                        return Application.generateResponseMessage(message, new Status(true, 0, "Quantity cannot be negative."));
                    }
                    Integer available = selection.getAvailable();
                    // Quantity differences are kept in hundredths to match getAvailable(). For
                    // example, going from 2 to 5 gives 300. The exact arithmetic throws on int
                    // overflow, and the catch turns that into an error response.
                    int amount = Math.multiplyExact(Math.subtractExact(newQuantity, prevQuantity), 100);
                    Status status = new Status();
                    if (prevQuantity != newQuantity) {
                        // Decreases are never limited by availability, and a null availability
                        // means no limit. An increase of 3 needs available >= 300.
                        if (available == null || (prevQuantity >= newQuantity || available >= amount)) {
                            MainSelection backupOrderSelection = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                            int backupQuantity = backupOrderSelection == null ? 0 : backupOrderSelection.hasSelectionGroupRemoteId() ? backupOrderSelection.getOrder().getSelectionGroupQuantity(backupOrderSelection.getSelectionGroupRemoteId()) : backupOrderSelection.getQuantity();
                            // Going below the backed-up quantity is a removal and needs REMOVE_ITEM
                            boolean forceCharge = backupOrderSelection == null || backupQuantity <= newQuantity || prevQuantity < newQuantity;
                            String reason = getReason(message);
                            User forcedByUser = message.getForcedByUser(store);
                            if (forceCharge || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection), status)) {
                                // Removal log and alert are written before any quantity changes,
                                // so prevQuantity still matches the order.
                                if (!forceCharge) {
                                    long charge;
                                    if (selection.hasSelectionGroupRemoteId()) {
                                        charge = order.getSelectionGroupCharge(selection.getSelectionGroupRemoteId());
                                    } else {
                                        charge = selection.getCharge();
                                    }

                                    // This is the line's own total charge. charge below may be the
                                    // group total.
                                    long selectionCharge = selection.getCharge();
                                    // Turns the total into a per-unit charge so the logged value
                                    // is the charge kept at newQuantity. A group charge of 1500
                                    // over 3 gives 500 per unit, and going to 2 logs 1000. Integer
                                    // division truncates. At zero the division is skipped because
                                    // the product is 0 anyway.
                                    if (newQuantity != 0) {
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            charge /= order.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId());
                                        } else {
                                            charge /= selection.getQuantity();
                                        }
                                    }

                                    order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), Manager.getUser().getId(), forcedByUser == null ? -1 : forcedByUser.getId(), OrderActivityLog.REMOVE_MAIN_SELECTION, prevQuantity, newQuantity, selectionCharge, charge * newQuantity, selection.getNameIncludingMultiplierAndPrefix(), reason));
                                    AlertManager.sendSelectionRemoved(store, terminal, Manager.getUser(), forcedByUser, selection, prevQuantity, newQuantity, selectionCharge, charge * newQuantity, reason);
                                }

                                if (newQuantity == 0) {
                                    if (selection.hasSelectionGroupRemoteId()) {
                                        // Dropping to zero removes every line of the group, not
                                        // only the one named in the request.
                                        Enumeration<MainSelection> e = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                                        while (e.hasMoreElements()) {
                                            removeSelection(order, e.nextElement(), message.getForcedByUser(store), reason, true);
                                        }
                                    } else {
                                        removeSelection(order, selection, message.getForcedByUser(store), reason, true);
                                    }
                                } else {
                                    // With a charge rule or the duplicate setting, each added unit
                                    // becomes a separate duplicated line in the same group,
                                    // instead of a larger quantity on this line.
                                    if (newQuantity > prevQuantity && (order.hasSelectionChargeRule(selection) || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))) {
                                        int i;
                                        // i counts the units still to add and stops at the first
                                        // failed duplicate, whose status message is shown.
                                        for(i = amount / 100; i > 0; --i) {
                                            MainSelection duplicateSelection = duplicateSelection(message, store, selection, status);
                                            if (duplicateSelection == null) {
                                                note = status.getMessage();
                                                break;
                                            }
                                            duplicateSelection.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                                        }

                                        // If 4 units are requested and the third duplicate fails,
                                        // i is 2 and duplicated is 2. The add activity is fired
                                        // even when duplicated is 0.
                                        int duplicated = amount / 100 - i;
                                        Manager.fireAddItemActivity(selection, duplicated, store, terminal, Manager.getUser(), false);
                                        if (i > 0) {
                                            if (duplicated == 1) {
                                                note = selection.getName() + ": " + rb.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String[]{Integer.toString(amount / 100)});
                                            } else {
                                                note = selection.getName() + ": " + rb.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String[]{Integer.toString(duplicated), Integer.toString(amount / 100)});
                                            }
                                        }
                                    } else if (newQuantity < prevQuantity && selection.hasSelectionGroupRemoteId()) {
                                        Vector<MainSelection> group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                                        int quantityToRemove = prevQuantity - newQuantity;
                                        // Quantity is taken from the last lines of the group
                                        // first. A group of [2, 3] reduced by 4 removes the 3-line
                                        // and leaves the 2-line at 1. newQuantity is at least 1
                                        // here, so the loop should finish before the group is
                                        // empty as long as the group total equals prevQuantity.
                                        while (quantityToRemove > 0) {
                                            MainSelection lastSelection = group.lastElement();
                                            if (lastSelection.getQuantity() > quantityToRemove) {
                                                lastSelection.setQuantity(lastSelection.getQuantity() - quantityToRemove);
                                                Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, lastSelection, Integer.valueOf(-quantityToRemove)));
                                                quantityToRemove = 0;
                                            } else {
                                                quantityToRemove -= lastSelection.getQuantity();
                                                removeSelection(order, lastSelection, message.getForcedByUser(store), reason, true);
                                                group.removeElementAt(group.size() - 1);
                                                // lastSelection keeps its quantity after removal, so
                                                // the activity reports the full amount removed.
                                                Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, lastSelection, Integer.valueOf(-lastSelection.getQuantity())));
                                            }
                                        }
                                        // amount is negative here, and the order total is adjusted
                                        // by it scaled by the multiplier and rounded. For example,
                                        // -200 with a multiplier of 0.5 gives -100.
                                        order(selection, (int)Math.round((double)amount * selection.getMultiplierForCalculation()));
                                        // From here on newQuantity only acts as a flag: nonzero
                                        // means the selection is redisplayed.
                                        newQuantity = 1;
                                    } else if (newQuantity < prevQuantity) {
                                        selection.setQuantity(newQuantity);
                                        order(selection, (int)Math.round((double)amount * selection.getMultiplierForCalculation()));
                                        Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, selection, Integer.valueOf(newQuantity - prevQuantity)));
                                        newQuantity = 1;
                                    } else {
                                        // Increase the quantity in place by as much as allowDuplicate permits
                                        int quantity2 = allowDuplicate(message, store, selection, newQuantity - prevQuantity, status);
                                        if (quantity2 > 0) {
                                            if (quantity2 < newQuantity - prevQuantity) {
                                                if (quantity2 == 1) {
                                                    note = selection.getName() + ": " + rb.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String[]{Integer.toString(newQuantity - prevQuantity)});
                                                } else {
                                                    note = selection.getName() + ": " + rb.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String[]{Integer.toString(quantity2), Integer.toString(newQuantity - prevQuantity)});
                                                }
                                            }

                                            int selectionQuantity = selection.getQuantity() + quantity2;
                                            selection.setQuantity(selectionQuantity);
                                            // For a grouped selection prevQuantity is the group
                                            // total, so added can be zero or negative. Then only a
                                            // plain quantity activity is fired, not an add-item
                                            // activity.
                                            int added = selectionQuantity - prevQuantity;
                                            order(selection, (int)Math.round((double)(added * 100) * selection.getMultiplierForCalculation()));
                                            if (selectionQuantity > prevQuantity) {
                                                Manager.fireAddItemActivity(selection, added, store, terminal, Manager.getUser(), true);
                                            } else {
                                                Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, selection, Integer.valueOf(added)));
                                            }
                                            newQuantity = 1;
                                        } else {
                                            // Nothing was added, so the display step is skipped.
                                            newQuantity = 0;
                                        }
                                    }
                                }

                                if (newQuantity != 0) {
                                    Display.displaySelection(order, selection, false);
                                }
                            }
                        } else {
                            // Availability is in hundredths, so 250 available is shown as 2.
                            note = rb.getString("QUANTITY_UNAVAILABLE", new String[]{Integer.toString(available / 100)});
                        }
                    }

                    // status fails only when the REMOVE_ITEM check failed. Partial adds still
                    // succeed and report note with the menu.
                    if (status.isSuccess()) {
                        OrderBackupManager backupOrderManager = Manager.getOrderBackupManager();
                        return getSelectionsMenu(message, store, orderExternalId, new Order(store, order, backupOrderManager), note);
                    } else {
                        return Application.generateResponseMessage(message, status);
                    }
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static UIResponseEventMessage moveSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderExternalId, String myOrderExternalId) throws Exception {
        Status status = new Status();
        // The permission is checked before the lock is taken. When it is refused, the status (the
        // denial or the authorization prompt) is returned and no order is touched.
        if (message.isGranted(store, "MOVE_ITEM", status)) {
            Manager.getOrderManager().getOrderLock().lock();

            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if (order != null) {
                    if (order.getRemoteId().equals(orderExternalId)) {
                        // The checked-out order is written first, and the move only runs if that
                        // write succeeded.
                        CustomerOrder myOrder = writeOrder(message, store, terminal, orderExternalId, status);
                        if (status.isSuccess()) {
                            ArrayList<MainSelection> selections = getSelections(myOrder, message);
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.MOVE_ITEM, myOrder));
                            // The order returned by the move becomes the checked-out order. The
                            // backup manager is then set to it, so later removal checks compare
                            // against the moved result.
                            myOrder = Manager.getOrderManager().setOrder(Manager.getOrderManager().moveSelections(Manager.getUser(), terminal, message.getForcedByUser(store), myOrderExternalId, myOrder.getRemoteId(),  selections));
                            Manager.getOrderBackupManager().setOrder(myOrder);
                            Display.displayLineItems(store, terminal, myOrder);
                            return Application.generateResponseMessage(message, new Order(store, myOrder, Manager.getOrderBackupManager()));
                        } else {
                            return Application.generateResponseMessage(message, status);
                        }
                    } else {
                        return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0,  "Use checkout endpoint to check out order before calling moveSelection."));
                }
            } catch (Exception e) {
                return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            return Application.generateResponseMessage(message, status);
        }
    }

    private static UIResponseEventMessage setSeatSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderExternalId, String seat) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderExternalId)) {
                    ArrayList<MainSelection> selections = getSelections(order, message);
                    Iterator<MainSelection> it = selections.iterator();
                    while (it.hasNext()) {
                        MainSelection selection = it.next();
                        // seat is parsed on each pass. A non-numeric seat throws on the first
                        // selection before any seat is set. An empty selection list never parses
                        // it and succeeds.
                        selection.setSeat(Integer.parseInt(seat));
                    }

                    OrderBackupManager backupOrderManager = Manager.getOrderBackupManager();
                    return getSelectionsMenu(message, store, orderExternalId, new Order(store, order, backupOrderManager), null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0,  "Use checkout endpoint to check out order before calling setSeatSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static UIResponseEventMessage setCourseSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderExternalId, String course) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderExternalId)) {
                    ArrayList<MainSelection> selections = getSelections(order, message);
                    Iterator<MainSelection> it = selections.iterator();
                    while (it.hasNext()) {
                        MainSelection selection = it.next();
                        // course is parsed on each pass. A non-numeric course throws on the first
                        // selection before any course is set. An empty selection list never parses
                        // it and succeeds.
                        selection.setCourse(Integer.parseInt(course));
                    }

                    OrderBackupManager backupOrderManager = Manager.getOrderBackupManager();
                    return getSelectionsMenu(message, store, orderExternalId, new Order(store, order, backupOrderManager), null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0,  "Use checkout endpoint to check out order before calling setCourseSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Applies fire or hold to the selections named in the request, then returns the refreshed
     * selections menu. If no order is checked out, or a different one is, a Status message is
     * returned and nothing changes.
     */
    private static UIResponseEventMessage toggleFireHoldSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, boolean fireHold) throws Exception {
        // The lock is taken before the try, so the unlock in finally only runs once the lock is
        // held. Every handler here follows the same pattern.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    // The selections are copied into a Vector because the toggle call takes a
                    // Vector, not the ArrayList from getSelections.
                    CustomerOrder.toggleFireHold(store, new Vector(getSelections(order, message)), fireHold);
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling toggleFireHoldSelections."));
            }
        } catch (Exception e) {
            // Errors from parsing, lookup or the order calls come back to the caller as a Status
            // carrying the exception message.
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Holds each requested selection for the given number of minutes.
     */
    private static UIResponseEventMessage setHoldSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String timeInMinutes) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    // If the request names no selections, the loop never runs, so the minutes are
                    // never parsed and a bad value goes unnoticed.
                    for (MainSelection selection : getSelections(order, message)) {
                        // Minutes are converted to milliseconds, so 5 becomes 5 * 60 * 1000 =
                        // 300000. The arithmetic is int, so it only stays exact up to 35791
                        // minutes. The text is parsed inside the loop, so bad text fails on the
                        // first pass, before any selection is held.
                        CustomerOrder.holdSelection(selection, Integer.parseInt(timeInMinutes) * 60 * 1000);
                    }
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling setHoldSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Adds a copy of one selection to the order and reports it if fewer units could be added than
     * the source has.
     */
    private static UIResponseEventMessage duplicateSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    message.getForcedByUser(store);
                    Status status = new Status();
                    // The helper returns null when it cannot duplicate the selection, and explains
                    // why in status.
                    MainSelection newSelection = duplicateSelection(message, store, selection, status);
                    String messageSuffix = null;
                    if(newSelection != null) {
                        // A partial copy is reported with the source quantity. For example, a
                        // source of 3 that yields 2 gives "ONLY_X_WERE_ADDED_INSTEAD_OF_Y" with 2
                        // and 3. A yield of 1 uses the singular message.
                        if(newSelection.getQuantity() < selection.getQuantity()) {
                            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                            if(newSelection.getQuantity() == 1) {
                                messageSuffix = selection.getName() + ": " + resourceBundle.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String[]{Integer.toString(selection.getQuantity())});
                            } else {
                                messageSuffix = selection.getName() + ": " + resourceBundle.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String[]{Integer.toString(newSelection.getQuantity()), Integer.toString(selection.getQuantity())});
                            }
                        }
                        // When the source belongs to a selection group, the copy starts its own
                        // group keyed by the copy's own remote id instead of joining the source's
                        // group.
                        if(selection.hasSelectionGroupRemoteId()) {
                            newSelection.setSelectionGroupRemoteId(newSelection.getRemoteId());
                        }
                    } else {
                        // On failure the response still carries the refreshed menu, with the
                        // helper's status message as its suffix.
                        messageSuffix = status.getMessage();
                    }
                    if(null != newSelection) {
                        Manager.fireAddItemActivity(selection, selection.getQuantity(), store, terminal, Manager.getUser(), true);
                    }
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), newSelection, messageSuffix);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling duplicateSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Sets a selection's price. price is required and must parse as a long. The two
     * hundredth-price values are optional.
     */
    private static UIResponseEventMessage priceSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId, String price, String averageHundredthPrices, String unitHundredthPrices) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    Long averageHundredthPricesLong = null;
                    // A null or empty value is passed on as null, not as zero.
                    if(averageHundredthPrices != null && !averageHundredthPrices.isEmpty()) {
                        averageHundredthPricesLong = Long.parseLong(averageHundredthPrices);
                    }
                    Long unitHundredthPricesLong = null;
                    if(unitHundredthPrices != null && !unitHundredthPrices.isEmpty()) {
                        unitHundredthPricesLong = Long.parseLong(unitHundredthPrices);
                    }
                    // The forced-by user from the request goes to the pricing helper next to the
                    // logged-in user.
                    handleItemPrice(store, terminal, Manager.getUser(), message.getForcedByUser(store), order, selection, Long.parseLong(price), averageHundredthPricesLong, unitHundredthPricesLong);
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling priceSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Replaces a selection's description with the comment from the request and returns the whole
     * order, not the selections menu.
     */
    private static UIResponseEventMessage commentSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    selection.setDescription(getComment(message));
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling commentSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Redeems loyalty points for a selection, or gives them back if the selection is already a
     * loyalty redemption. The permission check runs before the order lock, so a denied request
     * returns its status without locking.
     */
    private static UIResponseEventMessage redeemLoyaltySelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId, String customerId) throws Exception {
        Status status = new Status();
        if (message.isGranted(store, "REDEEM_LOYALTY_POINTS", status)) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Customer customer;
                if (order != null) {
                    // The order's customer must exist and its id must equal customerId. Otherwise
                    // the request gets the same "different order" message as a remote id mismatch.
                    // A non-numeric customerId throws and comes back as an error Status.
                    if (order.getRemoteId().equals(orderRemoteId) &&
                            null != (customer = (Customer)order.getCustomer()) &&
                            customer.getId() == Long.parseLong(customerId)) {
                        new MappingFactoryAdapter(store, store, store);
                        ObjectMapperProvider.getDefaultMapper();
                        MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                        com.selnoto.rest.internal.CustomerRest.RedeemPointsData redeemPointsData = new com.selnoto.rest.internal.CustomerRest.RedeemPointsData();
                        boolean loyaltyRedemption = selection.isLoyaltyRedemption();
                        User savedLoyaltyBy = (User)selection.getLoyaltyBy();
                        // points are computed without the redeemer; undoing a redemption gives them back
                        if(loyaltyRedemption) {
                            selection.setLoyaltyBy(null);
                        }
                        // The sign selects the direction. For example, if the selection needs 50
                        // points, redeeming sends 50 and undoing sends -50.
                        int points = (loyaltyRedemption ? -1 : 1) * store.getLoyalty().getPointsNeeded(selection);
                        if(loyaltyRedemption) {
                            selection.setLoyaltyBy(savedLoyaltyBy);
                        }
                        if(points != 0) {
                            redeemPointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                            redeemPointsData.setUser(Manager.getUser().getId());
                            redeemPointsData.setOrder(order.getId());
                            redeemPointsData.setOrderName(order.getName());
                            redeemPointsData.setDate(new Date());
                            redeemPointsData.setPoints(points);
                            redeemPointsData.setName(selection.getQuantity() + " - " + selection.getNameIncludingMultiplierAndPrefix());
                            redeemPointsData.setDescription("");
                            redeemPointsData.setForce(false);
                            Status redeemPointsStatus;
                            // The selection's loyalty marker changes only after the redemption
                            // call succeeds. A failed redemption leaves the selection as it was
                            // and returns the redemption status.
                            if ((redeemPointsStatus = redeem(message, store, terminal, customer, redeemPointsData)).isSuccess()) {
                                User forcedByUser = message.getForcedByUser(store);
                                if(loyaltyRedemption) {
                                    selection.setLoyaltyBy(null);
                                } else {
                                    // A forced-by user from the request takes precedence over the
                                    // logged-in user as the redeemer.
                                    selection.setLoyaltyBy(forcedByUser != null ? forcedByUser : Manager.getUser());
                                }
                                ObjectSafe objectSafe = Manager.getOrderManager().getOrderSafe();
                                Manager.runPrinterManager();
                                // The order is written and copied to the backup manager under the
                                // order safe's write lock for this remote id. The lock is released
                                // even if the write throws.
                                objectSafe.lockWriteLock(order.getRemoteId());
                                try {
                                    // The written order replaces the one held by the order
                                    // manager, and the response is built from that written order.
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                                    Manager.getOrderBackupManager().setOrder(order);
                                } finally {
                                    objectSafe.unlockWriteLock(order.getRemoteId());
                                }
                                return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                            } else {
                                return Application.generateResponseMessage(message, redeemPointsStatus);
                            }
                        }
                        return null;
                    } else {
                        return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling redeemLoyaltySelection."));
                }
            } catch (Exception e) {
                return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            return Application.generateResponseMessage(message, status);
        }
    }

    /**
     * Applies the given order tax exemption to the selections named in the request.
     */
    private static UIResponseEventMessage taxExemptSelections(UIRequestEventMessage message, Store store, String orderRemoteId, String taxRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, message);
                    CustomerOrderTax tax = (CustomerOrderTax)order.getTax(taxRemoteId);
                    handleTaxSelections(store, tax, selections);
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling taxExemptSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Like taxExemptSelections, but takes its selections from the recipe group given by
     * recipeGroupRemoteId instead of from the request.
     */
    private static UIResponseEventMessage taxExemptRecipeGroupSelection(UIRequestEventMessage message, Store store, String orderRemoteId, String recipeGroupRemoteId, String taxRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(store, order, recipeGroupRemoteId);
                    CustomerOrderTax tax = (CustomerOrderTax)order.getTax(taxRemoteId);
                    handleTaxSelections(store, tax, selections);
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling taxExemptRecipeGroupSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Removes tax exemptions from the selections named in the request.
     */
    private static UIResponseEventMessage removeTaxExemptSelections(UIRequestEventMessage message, Store store, String orderRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    handleRemoveTaxSelections(store, getSelections(order, message));
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling removeTaxExemptSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Removes tax exemptions from the selections in the given recipe group.
     */
    private static UIResponseEventMessage removeTaxExemptRecipeGroupSelection(UIRequestEventMessage message, Store store, String orderRemoteId, String recipeGroupRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(store, order, recipeGroupRemoteId);
                    handleRemoveTaxSelections(store, selections);
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling removeTaxExemptRecipeGroupSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Records a weight for a selection. weight must parse as an int. manual is passed through to
     * the weight helper.
     */
    private static UIResponseEventMessage weightSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId, String weight, boolean manual) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    handleWeight(store, terminal, Manager.getUser(), message.getForcedByUser(store), order, selection, Integer.parseInt(weight), manual);
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling weightSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Finalizes a time-based selection, pro-rating it when the PRO_RATE_TIME_BASED_ITEMS parameter
     * is set. Other selection types are left alone, but the menu is still returned.
     */
    private static UIResponseEventMessage finalizeSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    if(selection instanceof TimeBasedSelection) {
                        ((TimeBasedSelection)selection).finalize(Configuration.getBooleanParam("PRO_RATE_TIME_BASED_ITEMS"));
                    }
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling finalizeSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Answers whether a selection may take a comment. Any failure gives false, including no order,
     * a different order, an unknown selection or any exception.
     */
    private static UIResponseEventMessage canComment(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        UIResponseEventMessage responseEventMessage = null;
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null && order.getRemoteId().equals(orderRemoteId)) {
                Selection selection = order.getSelection(selectionRemoteId, true);
                // These exclusions must stay the exact inverse of the list in isSingleSelect. A
                // selection can be commented only when it is not single-select.
                if(!selection.isSystemSelection() && !selection.isLoyaltyRedemption() &&
                        !(selection instanceof EBeerSelection) &&
                        !(selection instanceof WineEmotionSelection) &&
                        !(selection instanceof PercentageSelection) &&
                        !(selection instanceof DonationSelection) &&
                        !(selection instanceof OverageSelection) &&
                        !(selection instanceof SacoaSelection)) {
                    responseEventMessage = Application.generateResponseMessage(message, new MappableBoolean(true));
                }
            }
        } catch (Exception e) {
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        // No answer was built, so the default is false.
        return responseEventMessage == null ? Application.generateResponseMessage(message, new MappableBoolean(false)) : responseEventMessage;
    }

    /**
     * Answers whether a selection is single-select, meaning a system selection, a loyalty
     * redemption or one of the listed special selection types.
     */
    private static UIResponseEventMessage isSingleSelect(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        UIResponseEventMessage responseEventMessage = null;
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    responseEventMessage = Application.generateResponseMessage(message, new MappableBoolean(
                            selection.isSystemSelection() ||
                            selection.isLoyaltyRedemption() ||
                            selection instanceof EBeerSelection ||
                            selection instanceof WineEmotionSelection ||
                            selection instanceof PercentageSelection ||
                            selection instanceof DonationSelection ||
                            selection instanceof OverageSelection ||
                            selection instanceof SacoaSelection
                    ));
                }
            }
        } catch (Exception e) {
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        // Unlike canComment, the default here is true. When there is no order, the order differs
        // or an exception occurs, the selection is treated as single-select.
        return responseEventMessage == null ? Application.generateResponseMessage(message, new MappableBoolean(true)) : responseEventMessage;
    }

    private static UIResponseEventMessage addAdditionalIngredient(UIRequestEventMessage message, Store store, String orderId,  String selectionId, String ingredientId) throws Exception {
        // Every handler takes the order lock before reading the checked-out order and releases it
        // in finally, so the order cannot be swapped between the id check and the edit. The lock
        // is taken outside try, so unlock only runs once lock succeeded.
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    Selection selection = customerOrder.getSelection(selectionId, true);
                    if (selection != null) {
                        // A non-numeric id or an item that is not an AdditionalIngredient throws
                        // here, and the catch turns it into an error Status.
                        AdditionalIngredient obj = (AdditionalIngredient)store.getItem(Long.parseLong(ingredientId));
                        
                        // Read the selection's credit pricing flag before add(), because
                        // switchPricing below restores that mode after the new charge is added. A
                        // null flag counts as false.
                        Boolean paidCredit = selection.getPaidCredit();
                        selection.add(obj.getRecipe(), obj.getPrice(), Long.valueOf(obj.getPrice()), obj.getPriceCredit(), customerOrder.getPaidCredit());
                        // All tax amounts are attached to the first ingredient of the additional
                        // item's recipe.
                        Ingredient ingredient = (Ingredient)obj.getRecipe().getIngredients().iterator().next();
                        for(Tax tax : obj.getTaxAmounts()) {
                            // Taxes are matched by name. A tax the order does not carry is
                            // skipped, not added.
                            CustomerOrderTax customerOrderTax = (CustomerOrderTax)customerOrder.getTax(tax.getName());
                            if(customerOrderTax != null) {
                                selection.addTaxAmount(ingredient, customerOrderTax, obj.getTaxAmount(tax).longValue());
                            }                            
                        }                         
                 
                        selection.switchPricing(store, paidCredit != null && paidCredit);
                    }

                    // Returned even when the selection id was not found, in which case the order
                    // is unchanged.
                    Order order = new Order(store, customerOrder, Manager.getOrderBackupManager());
                    return Application.generateResponseMessage(message, order);
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    return Application.generateResponseMessage(message, status);
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations.");
                return Application.generateResponseMessage(message, status);
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage modifyIngredientMenu(UIRequestEventMessage message, Store store, String orderId,  String selectionId, String ingredientId) {
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    Selection selection = customerOrder.getSelection(selectionId, true);
                    if (selection != null) {
                        
                        ResourceBundle b = ResourceBundle.getInstance(Manager.getUser().getLocale());
                        ArrayList<Mappable> m = new ArrayList<>();
                        com.selnoto.touchscreen.Ingredient i = (com.selnoto.touchscreen.Ingredient)store.getIngredient(Long.parseLong(ingredientId));
                        // Change codes used by these buttons and by addIngredient: 0 no change, 1
                        // none/remove, 4 on the side.
                        int currentChange = selection.getChangeType(i);
                        
                        String color = store.getParam("CHANGE_INGREDIENT_FONT_COLOR");
                        String bcolor = store.getParam("CHANGE_INGREDIENT_BUTTON_COLOR");
                        
                        // Ingredients of the item's own recipe get the modifier choices. Anything
                        // else is treated as an added ingredient and can only be removed.
                        if(selection.getRecipe() != null && selection.getRecipe().contains(i)) { //Item Ingredient.
                            // The option matching the current change is left out, so every button
                            // changes something.
                            if(currentChange != 0) {
                                // Each button calls back into the ingredient route, with the
                                // change code as the last path segment.
                                Button no = new Button("NO_CHANGE", b.getString("NO_CHANGE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selectionId + "/ingredient/" + ingredientId + "/0");
                                no.setFontColor(color);
                                no.setBackgroundColor(bcolor);
                                m.add(no);
                            }
                            // A required ingredient is never offered as "none".
                            if(currentChange != 1 && !selection.getRecipe().isRequired(i)) {
                                Button none = new Button("CHANGE_NONE", b.getString("CHANGE_NONE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selectionId + "/ingredient/" + ingredientId + "/1");
                                none.setFontColor(color);
                                none.setBackgroundColor(bcolor);
                                m.add(none);
                            }
                            if(currentChange != 4) {
                                Button side = new Button("CHANGE_ON_THE_SIDE", b.getString("CHANGE_ON_THE_SIDE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selectionId + "/ingredient/" + ingredientId + "/4");
                                side.setFontColor(color);
                                side.setBackgroundColor(bcolor);
                                m.add(side);
                            }
                        } else { //Addl Ingredient.
                            Button remove = new Button("REMOVE", b.getString("REMOVE").toUpperCase(), "cancel", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selectionId + "/ingredient/" + ingredientId + "/1");
                            remove.setFontColor(color);
                            remove.setBackgroundColor(bcolor);
                            m.add(remove);
                        }
                        return Application.generateResponseMessage(message, m);
                    } else {
                        // An unknown selection id yields no response message at all, not an error
                        // Status.
                        return null;
                    }               
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    // The error replies here are wrapped in an array, but the catch below sends a
                    // single Status.
                    return Application.generateResponseMessage(message, new Mappable[] { status });
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations.");
                return Application.generateResponseMessage(message, new Mappable[] { status });
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage addIngredient(UIRequestEventMessage message, Store store, String orderId,  String selectionId, String ingredientId, String type) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    Selection selection = customerOrder.getSelection(selectionId, true);
                    if (selection != null) {
                        Boolean paidCredit = selection.getPaidCredit();
                        com.selnoto.touchscreen.Ingredient i = (com.selnoto.touchscreen.Ingredient)store.getIngredient(Long.parseLong(ingredientId));
                        // A non-numeric type throws and comes back as an error Status.
                        int changeType = Integer.parseInt(type);
                        Status status = new Status();
                        if(selection.getRecipe() != null && selection.getRecipe().contains(i)) {
                            // Codes not listed leave the ingredient untouched, but pricing is
                            // still switched back below.
                            switch(changeType) {
                                case 0:
                                    selection.reset(i);
                                    break;
                                case 3:
                                    selection.add(i, false);
                                    break;
                                // Code 2 clears any earlier change before removing, so the removal
                                // does not stack on a previous modifier.
                                case 2:
                                    selection.reset(i);
                                    selection.remove(i, true);
                                    break;
                                case 1:
                                    selection.remove(i, false);
                                    break;
                                case 4:
                                    selection.add(i, true);
                                    break;
                            }   
                            selection.switchPricing(store, paidCredit != null && paidCredit);
                        } else { //Addl Ingredient.
                            // For added ingredients only code 1 (remove) does anything. Other
                            // codes return the order unchanged.
                            switch(changeType) {
                                case 1: //Remove Addl Ingredient.
                                    // A free added ingredient is removed without any permission or
                                    // logging.
                                    if (selection.getCharge(i) == 0) {
                                        selection.remove(i, false);
                                        Order order = new Order(store, customerOrder, Manager.getOrderBackupManager());
                                        Application.generateResponseMessage(message, order);
                                    } else { //Charged ingredient: once it is in the backup order, removing it needs permission.
                                        Selection.Change change = selection.getChange(i);
                                        // A null result means the change is not in the backup
                                        // order. It is then removed without permission or logging.
                                        Selection.Change bOSChange = Manager.getOrderBackupManager().getBackupOrderSelectionChange(change);
                                        // Short-circuit: isGranted is only asked when the change
                                        // exists in the backup order. A denial is recorded in
                                        // status, and the status is returned instead of the order.
                                        if(bOSChange == null || message.isGranted(store, store, "REMOVE_ITEM",  AuthRequest.getAuthParams(customerOrder, selection, i), status)) {
                                            if(bOSChange != null) {
                                                // Boolean.parseBoolean gives false for a missing
                                                // parameter, so a reason is only demanded when the
                                                // store explicitly enables it.
                                                boolean reasonRequired = Boolean.parseBoolean(store.getParam("REMOVE_ADDL_INGRED_COMMENTS"));
                                                String comment = getComment(message);
                                                if(reasonRequired && comment == null) {
                                                    // If the prompt leaves status unsuccessful, neither
                                                    // the log entry nor the removal happens, and the
                                                    // status is sent back so a reason can be supplied.
                                                    Application.generatePromptForReason(status);
                                                }
                                                if(status.isSuccess()) {
                                                    // No forcing manager is logged as -1.
                                                    User managerResponse = message.getForcedByUser(store);
                                                    long itemPrice = change.getCharge();
                                                    // The quantities are scaled by the selection's
                                                    // absolute quantity. For example, a selection of 2
                                                    // with a backup change quantity of 3 logs 6 before
                                                    // and 4 after, and charge × 2 as the amount.
                                                    OrderActivityLog orderActivityLog = new OrderActivityLog(StoreManager.generateRemoteId(Manager.getTerminal()), store, customerOrder.getId(), Manager.getTerminal().getId(), Manager.getUser().getId(), managerResponse == null ? -1L : managerResponse.getId(), OrderActivityLog.REMOVE_ADDL_INGRED, selection.getAbsoluteQuantity() * bOSChange.getQuantity(), selection.getAbsoluteQuantity() * (bOSChange.getQuantity() - 1), itemPrice * selection.getAbsoluteQuantity(), 0L, i.getName(), comment);

                                                    customerOrder.add(orderActivityLog);
                                                }
                                            }
                                            if(status.isSuccess()) { //If they have permission to remove and/or the user has responded with a comment to remove, remove the item.
                                                selection.remove(i, false);
                                                Order order = new Order(store, customerOrder, Manager.getOrderBackupManager());
                                                Application.generateResponseMessage(message, order);
                                            }
                                        }
                                    }
                                    break;
                            }                           
                        }
                        
                        // The response is built once here from the final status, whichever branch
                        // ran above.
                        if(status.isSuccess()) {
                            Order order = new Order(store, customerOrder, Manager.getOrderBackupManager());
                            return Application.generateResponseMessage(message, order);
                        } else {
                            return Application.generateResponseMessage(message, status);
                        }
                    } else {
                        return null;
                    }               
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    return Application.generateResponseMessage(message, status);
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations.");
                return Application.generateResponseMessage(message, status);
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage printSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderId, String selectionId, String printerId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    // Uses getSelection without the second flag used by the ingredient handlers. A
                    // missing or non-main selection throws and is reported via the catch.
                    MainSelection selection = (MainSelection)customerOrder.getSelection(selectionId);
                    // Weigh-only selections get no label, but the selections menu is still
                    // returned.
                    if(!selection.isWeighOnly(store)) {
                        Receipt.printLabel(store, (Printer)store.getPrinter(Long.parseLong(printerId)), selection);
                    }
                    return getSelectionsMenu(message, store, orderId, new Order(store, customerOrder, Manager.getOrderBackupManager()), selection, null);
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    return Application.generateResponseMessage(message, status);
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling printSelection.");
                return Application.generateResponseMessage(message, status);
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage removeSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderId) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    // With several selections all are decremented together. The type-specific void
                    // paths only apply when exactly one selection is chosen.
                    ArrayList<MainSelection> items = getSelections(order, message);
                    String comment = getReason(message);
                    Status status = new Status();
                    // An empty selection list changes nothing, and the result depends only on the
                    // initial status.
                    if(items.size() > 1) {
                        decrementSelections(message, order, items, true, comment, status);
                    } else if(items.size() == 1){
                        MainSelection s = items.get(0);
                        // Each cast picks the matching voidSelection overload for that selection
                        // type. Any other type is decremented like a normal item.
                        if(s instanceof GiftCardSelection) {
                            voidSelection(message, store, terminal, order, (GiftCardSelection)s, status);
                        } else if(s instanceof DepositSelection) {
                            voidSelection(message, store, terminal, order, (DepositSelection)s, status);
                        } else if(s instanceof DeliveryChargeSelection) {
                            voidSelection(message, store, terminal, order, (DeliveryChargeSelection)s, status);
                        } else if(s instanceof RoundingSelection) {
                            voidSelection(message, store, terminal, order, (RoundingSelection)s, status);
                        } else if(s instanceof SacoaSelection) {
                            voidSelection(message, store, terminal, order, (SacoaSelection)s, status);
                        } else if(s instanceof PercentageSelection) {
                            voidSelection(message, store, terminal, order, (PercentageSelection)s, status);
                        } else if(s instanceof DonationSelection) {
                            voidSelection(message, store, terminal, order, (DonationSelection)s, status);
                        } else if(s instanceof OverageSelection) {
                            voidSelection(message, store, terminal, order, (OverageSelection)s, status);
                        } else {
                            decrementSelections(message, order, items, true, comment, status);
                        }
                    }
                    
                    // A failed void or decrement returns its status instead of the menu, leaving
                    // the caller on the current screen.
                    if(status.isSuccess()) {
                        Order out = new Order(store, order, Manager.getOrderBackupManager());
                        return getSelectionsMenu(message, store, orderId, out, null);
                    } else {
                        return Application.generateResponseMessage(message, status);
                    }
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    return Application.generateResponseMessage(message, status);
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling removeSelections.");
                return Application.generateResponseMessage(message, status);
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Shorthand for the menu with no selection in focus.
     */
    private static UIResponseEventMessage getSelectionsMenu(UIRequestEventMessage message, Store store, String orderId, Order order, String note) {
        return getSelectionsMenu(message, store, orderId, order, null, note);
    }

    // Builds the menu of actions for the selections of the checked-out order; a single selection
    // also gets its own actions and modifiers.
    private static UIResponseEventMessage getSelectionsMenu(UIRequestEventMessage message, Store store, String orderRemoteId, Order order, MainSelection selection, String note) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        // The lock is taken before the try so that a lock() that throws never reaches the
        // finally's unlock(). Once inside the try, every return, including the error ones, goes
        // through the finally at 419 and releases it.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder == null) {
                // Order actions need this order checked out through the order manager first.
                // Otherwise an error status is returned.
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionsMenu."));
            }
            // Only one order can be checked out at a time, and the request must name that same
            // order.
            if (!customerOrder.getRemoteId().equals(orderRemoteId)) {
                return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            }
            ArrayList<MainSelection> selections = getSelections(customerOrder, message);
            String compFontColor = store.getParam("COMP_FONT_COLOR");
            String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
            String taxFontColor = store.getParam("TAX_FONT_COLOR");
            String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
            String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
            String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
            // Move-items colors fall back to black text on white. The other colors have no default
            // here and may be null.
            String moveItemsFontColor = Configuration.getParam(store, "MOVE_ITEMS_FONT_COLOR", "000000");
            String moveItemsButtonColor = Configuration.getParam(store, "MOVE_ITEMS_BUTTON_COLOR", "FFFFFF");
            // Boolean.parseBoolean treats a missing parameter as false, so unset view and module
            // flags are off.
            boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
            boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
            boolean customerAccounts = Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS"));
            SelectionMenu selectionMenu = new SelectionMenu();
            // The explicitly passed selection is appended to those read from the request. A lone
            // passed selection with nothing in the request still takes the single-selection path.
            if (selection != null) {
                selections.add(selection);
            }
            selectionMenu.setSeatView(seatView);
            selectionMenu.setCourseView(courseView);
            selectionMenu.setOrder(order);
            selectionMenu.setMessage(note);
            // More than one selection gives a shared action menu, and exactly one gives the full
            // per-selection menu. Zero falls through to 415 and returns a menu with only seat
            // view, course view, order and message set.
            if (selections.size() > 1) {
                Iterator<MainSelection> it = selections.iterator();
                Integer seat = null;
                Integer course = null;
                boolean allTaxesExempt = true;
                boolean quantityEnabled = true;
                boolean loyaltyRedemption = false;
                boolean showQuantity = true;
                boolean showVoid = true;
                boolean showComp = true;
                boolean showTaxExempt = true;
                boolean showFireHold = true;
                boolean hasDeliveryCharge = false;
                while (it.hasNext()) {
                    MainSelection next = it.next();
                    // -1 marks selections on different seats or courses
                    if (seat == null) {
                        seat = Integer.valueOf(next.getSeat());
                    } else if (seat.intValue() != next.getSeat()) {
                        seat = -1;
                    }
                    if (course == null) {
                        course = Integer.valueOf(next.getCourse());
                    } else if (course.intValue() != next.getCourse()) {
                        course = -1;
                    }
                    if (next.isLoyaltyRedemption()) {
                        loyaltyRedemption = true;
                    }
                    // Gift card, deposit, surcharge-like, third-party and set-charge selections
                    // cannot change quantity, be tax exempted or be fired/held. If one is in the
                    // group, these buttons are dropped for the whole group.
                    if ((next instanceof GiftCardSelection) || (next instanceof DepositSelection) || (next instanceof OverageSelection) || (next instanceof RoundingSelection) || (next instanceof PercentageSelection) || (next instanceof DonationSelection) || (next instanceof SacoaSelection) || (next instanceof WineEmotionSelection) || (next instanceof EBeerSelection) || next.getSetCharge() != null) {
                        showQuantity = false;
                        quantityEnabled = false;
                        showTaxExempt = false;
                        showFireHold = false;
                    }
                    // WineEmotion and EBeer selections, and Sacoa selections once finalized, hide
                    // VOID for the whole group.
                    if ((next instanceof WineEmotionSelection) || (next instanceof EBeerSelection) || ((next instanceof SacoaSelection) && ((SacoaSelection) next).isFinalized())) {
                        showVoid = false;
                    }
                    if (next instanceof DeliveryChargeSelection) {
                        hasDeliveryCharge = true;
                    }
                    if ((next instanceof OverageSelection) || (next instanceof RoundingSelection) || (next instanceof PercentageSelection) || (next instanceof DonationSelection)) {
                        showComp = false;
                    }
                    // Scale selections keep the quantity buttons visible but disabled, and this
                    // also disables VOID at 154.
                    if (next.usesScale(store)) {
                        quantityEnabled = false;
                    }
                    // Once any selection has a non-exempt tax, the check is skipped for the
                    // remaining selections. An order with no taxes leaves allTaxesExempt true, so
                    // the tax exemption button comes out disabled.
                    if (allTaxesExempt) {
                        Iterator<com.selnoto.CustomerOrderTax> taxes = next.getOrder().getTaxes().iterator();
                        while (taxes.hasNext()) {
                            if (!next.isExemptByDefault(taxes.next())) {
                                allTaxesExempt = false;
                                break;
                            }
                        }
                    }
                }
                if (seat != null && seat.intValue() != -1) {
                    selectionMenu.setSeat(seat);
                }
                if (course != null && course.intValue() != -1) {
                    selectionMenu.setCourse(course);
                }
                // If any selection in the group is a loyalty redemption, no action buttons are
                // added at all, not even MOVE_ITEMS.
                if (!loyaltyRedemption) {
                    if (showQuantity) {
                        Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/decrement");
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);
                        button.setDisabled(!quantityEnabled);
                        selectionMenu.getMain().add(button);
                        Button button2 = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/increment");
                        button2.setFontColor(quantityFontColor);
                        button2.setBackgroundColor(quantityButtonColor);
                        button2.setDisabled(!quantityEnabled);
                        selectionMenu.getMain().add(button2);
                    }
                    if (showVoid) {
                        Button button = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId);
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);
                        // VOID reuses quantityEnabled, so it is disabled whenever +/- are,
                        // including when any selection uses a scale.
                        button.setDisabled(!quantityEnabled);
                        selectionMenu.getMain().add(button);
                    }
                    if (showComp) {
                        Button button = new Button("COMPLIMENTARY_BTN", resourceBundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/comp");
                        button.setFontColor(compFontColor);
                        button.setBackgroundColor(compButtonColor);
                        selectionMenu.getMain().add(button);
                    }
                    if (showTaxExempt) {
                        Button button = new Button("TAX_EXEMPTION", resourceBundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/taxExempt");
                        button.setFontColor(taxFontColor);
                        button.setBackgroundColor(taxButtonColor);
                        button.setDisabled(allTaxesExempt);
                        selectionMenu.getMain().add(button);
                    }
                    // Fire/hold buttons need both the MODULE_FIRE_HOLD parameter and a group with
                    // no special selection types.
                    if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && showFireHold) {
                        addFireHoldButtons(store, selectionMenu, customerOrder, selections);
                    }
                    if (customerAccounts && hasDeliveryCharge) {
                        // Directions and map need a customer on the order, a GOOGLE_API_KEY
                        // parameter on the manager's store, and the browser not disabled. Only the
                        // key's presence is checked, not its value.
                        if (customerOrder.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                            Customer customer = (Customer) customerOrder.getCustomer();
                            selectionMenu.getMain().add(new Button("GET_DIRECTIONS", resourceBundle.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode())));
                            selectionMenu.getMain().add(new Button("GET_MAP", resourceBundle.getString("GET_MAP").toUpperCase()));
                        }
                        // CUSTOMER is added whenever customer accounts are on, with a different
                        // action depending on whether the order has a customer yet.
                        selectionMenu.getMain().add(new Button("CUSTOMER", resourceBundle.getString("CUSTOMER").toUpperCase(), customerOrder.getCustomer() == null ? "new-customer" : "customer"));
                    }
                    Button button = new Button("MOVE_ITEMS", resourceBundle.getString("MOVE_ITEMS").toUpperCase(), "", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/move/");
                    button.setFontColor(moveItemsFontColor);
                    button.setBackgroundColor(moveItemsButtonColor);
                    selectionMenu.getMain().add(button);
                }
                return Application.generateResponseMessage(message, selectionMenu);
            } else if (selections.size() == 1) {
                MainSelection mainSelection = selections.get(0);
                // A null entry in the list is answered with an UNAUTHORIZED status rather than a
                // menu.
                if (mainSelection == null) {
                    return Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
                Item item = mainSelection.getItem(store, false);
                selectionMenu.setSeat(mainSelection.getSeat());
                selectionMenu.setCourse(mainSelection.getCourse());
                if (item != null) {
                    selectionMenu.setItem(new com.selnoto.touchscreen.ui.Item(store, item));
                }
                // Only an unfinalized Sacoa selection gets +/- here. A finalized one matches
                // neither this condition nor the regular path at 231, so beyond COMPLIMENTARY_BTN
                // and MOVE_ITEMS it gets no buttons.
                if ((mainSelection instanceof GiftCardSelection) || (mainSelection instanceof DepositSelection) || (mainSelection instanceof DeliveryChargeSelection) || (mainSelection instanceof RoundingSelection) || ((mainSelection instanceof SacoaSelection) && !((SacoaSelection) mainSelection).isFinalized()) || (mainSelection instanceof PercentageSelection) || (mainSelection instanceof OverageSelection) || (mainSelection instanceof DonationSelection) || mainSelection.getSetCharge() != null) {
                    if (mainSelection instanceof SacoaSelection) {
                        Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/decrement");
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);
                        selectionMenu.getMain().add(button);
                        Button button2 = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/increment");
                        button2.setFontColor(quantityFontColor);
                        button2.setBackgroundColor(quantityButtonColor);
                        selectionMenu.getMain().add(button2);
                    }
                    Button button = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId);
                    button.setFontColor(quantityFontColor);
                    button.setBackgroundColor(quantityButtonColor);
                    selectionMenu.getMain().add(button);
                }
                // This set differs from the one above: EBeer, WineEmotion and finalized Sacoa
                // selections can be comped but not voided here.
                if ((mainSelection instanceof GiftCardSelection) || (mainSelection instanceof DepositSelection) || (mainSelection instanceof EBeerSelection) || (mainSelection instanceof WineEmotionSelection) || (mainSelection instanceof DeliveryChargeSelection) || (mainSelection instanceof OverageSelection) || (mainSelection instanceof SacoaSelection) || mainSelection.getSetCharge() != null) {
                    Button button = new Button("COMPLIMENTARY_BTN", resourceBundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/comp");
                    button.setFontColor(compFontColor);
                    button.setBackgroundColor(compButtonColor);
                    selectionMenu.getMain().add(button);
                }
                if (mainSelection instanceof DepositSelection) {
                    selectionMenu.getMain().add(new Button("GET_BALANCE", resourceBundle.getString("GET_BALANCE").toUpperCase(), "ok", "GET", "http://localhost/rest/internal/ui/customer/balance/" + mainSelection.getRefId()));
                }
                // Same directions and customer rules as the multi-selection branch, applied to a
                // single delivery charge.
                if (customerAccounts && (mainSelection instanceof DeliveryChargeSelection)) {
                    if (customerOrder.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                        Customer customer = (Customer) customerOrder.getCustomer();
                        selectionMenu.getMain().add(new Button("GET_DIRECTIONS", resourceBundle.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode())));
                        selectionMenu.getMain().add(new Button("GET_MAP", resourceBundle.getString("GET_MAP").toUpperCase()));
                    }
                    selectionMenu.getMain().add(new Button("CUSTOMER", resourceBundle.getString("CUSTOMER").toUpperCase(), customerOrder.getCustomer() == null ? "new-customer" : "customer"));
                }
                // Only regular selections reach this block; system, loyalty, third-party,
                // surcharge-like and set-charge selections are excluded. Loyalty redemptions are
                // handled at 401.
                if (!mainSelection.isSystemSelection() && !mainSelection.isLoyaltyRedemption() && !(mainSelection instanceof EBeerSelection) && !(mainSelection instanceof WineEmotionSelection) && !(mainSelection instanceof PercentageSelection) && !(mainSelection instanceof DonationSelection) && !(mainSelection instanceof OverageSelection) && !(mainSelection instanceof SacoaSelection) && mainSelection.getSetCharge() == null) {
                    boolean combo = mainSelection instanceof ComboSelection;
                    boolean showModifiers = Boolean.parseBoolean(store.getParam("SHOW_MODIFIERS"));
                    String sideItemFontColor = store.getParam("SIDE_ITEM_FONT_COLOR");
                    String sideItemButtonColor = store.getParam("SIDE_ITEM_BUTTON_COLOR");
                    String commentsFontColor = store.getParam("COMMENTS_FONT_COLOR");
                    String commentsButtonColor = store.getParam("COMMENTS_BUTTON_COLOR");
                    String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
                    String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");
                    // size is the number of selections in this selection's group, or 0 when it
                    // belongs to none. A size above 1 disables SIDES and hides the order-level
                    // MODIFY button.
                    int size = mainSelection.hasSelectionGroupRemoteId() ? mainSelection.getOrder().getSelectionGroup(mainSelection.getSelectionGroupRemoteId()).size() : 0;
                    Menu menu = (Menu) store.getMenu(mainSelection.getMenuId());
                    // Selections that are not children of a combo get the full button set. Combo
                    // children, handled at 358, only get sides, comments, modify, fire/hold and
                    // info.
                    if (!(mainSelection.getParent() instanceof ComboSelection)) {
                        String duplicateFontColor = store.getParam("DUPLICATE_FONT_COLOR");
                        String duplicateButtonColor = store.getParam("DUPLICATE_BUTTON_COLOR");
                        String modifyPriceFontColor = store.getParam("MODIFY_PRICE_FONT_COLOR");
                        String modifyPriceButtonColor = store.getParam("MODIFY_PRICE_BUTTON_COLOR");
                        String redeemLoyaltyFontColor = store.getParam("REDEEM_LOYALTY_POINTS_FONT_COLOR");
                        String redeemLoyaltyButtonColor = store.getParam("REDEEM_LOYALTY_POINTS_BUTTON_COLOR");
                        String finalizeFontColor = store.getParam("FINALIZE_FONT_COLOR");
                        String finalizeButtonColor = store.getParam("FINALIZE_BUTTON_COLOR");
                        boolean loyaltyModule = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
                        Item mainItem = null;
                        Recipe recipe = (Recipe) mainSelection.getRecipe();
                        if (recipe != null) {
                            mainItem = menu.getMainItem(recipe);
                        }
                        // The order-level MODIFY button is only enabled when modifiers are not
                        // shown inline, the selection is not a combo, and isModifiable agrees.
                        boolean modifiable = !showModifiers && !combo && isModifiable(store, menu, mainSelection);
                        Button decrementButton = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/decrement");
                        decrementButton.setFontColor(quantityFontColor);
                        decrementButton.setBackgroundColor(quantityButtonColor);
                        selectionMenu.getMain().add(decrementButton);
                        Button incrementButton = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/increment");
                        incrementButton.setFontColor(quantityFontColor);
                        incrementButton.setBackgroundColor(quantityButtonColor);
                        // Scale selections can be decremented but not incremented.
                        incrementButton.setDisabled(mainSelection.usesScale(store));
                        selectionMenu.getMain().add(incrementButton);
                        Button voidButton = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId);
                        voidButton.setFontColor(quantityFontColor);
                        voidButton.setBackgroundColor(quantityButtonColor);
                        selectionMenu.getMain().add(voidButton);
                        if (Boolean.parseBoolean(store.getParam("SELECTION_MULTIPLIER"))) {
                            Button button = new Button("/", "/", "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/multiply");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            // Weigh-only selections cannot be multiplied.
                            button.setDisabled(mainSelection.isWeighOnly(store));
                            selectionMenu.getMain().add(button);
                        }
                        if (Boolean.parseBoolean(store.getParam("SELECTION_QUANTITY"))) {
                            Button button = new Button("QUANTITY", resourceBundle.getString("QUANTITY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/quantity");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            selectionMenu.getMain().add(button);
                        }
                        Button duplicateButton = new Button("DUPLICATE", resourceBundle.getString("DUPLICATE").toUpperCase(), "duplicate", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/duplicate");
                        duplicateButton.setFontColor(duplicateFontColor);
                        duplicateButton.setBackgroundColor(duplicateButtonColor);
                        selectionMenu.getMain().add(duplicateButton);
                        // SIDES needs side items on the menu, a non-combo selection, and a main
                        // item resolved from the selection's recipe. Without a recipe, mainItem
                        // stays null and the button is not added.
                        if (menu.getSideItemCount() > 0 && !combo && mainItem != null) {
                            Button button = new Button("SIDES", resourceBundle.getString("SIDES").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/item/" + mainItem.getId());
                            button.setFontColor(sideItemFontColor);
                            button.setBackgroundColor(sideItemButtonColor);
                            button.setDisabled(menu == null || size > 1 || !menu.getSideItems().hasMoreElements());
                            selectionMenu.getMain().add(button);
                        }
                        Button compButton = new Button("COMPLIMENTARY_BTN", resourceBundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/comp");
                        compButton.setFontColor(compFontColor);
                        compButton.setBackgroundColor(compButtonColor);
                        selectionMenu.getMain().add(compButton);
                        Button taxExemptButton = new Button("TAX_EXEMPTION", resourceBundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/taxExempt");
                        taxExemptButton.setFontColor(taxFontColor);
                        taxExemptButton.setBackgroundColor(taxButtonColor);
                        Iterator<com.selnoto.CustomerOrderTax> taxes = mainSelection.getOrder().getTaxes().iterator();
                        boolean allTaxesExempt = true;
                        while (taxes.hasNext()) {
                            if (!mainSelection.isExemptByDefault(taxes.next())) {
                                allTaxesExempt = false;
                                break;
                            }
                        }
                        taxExemptButton.setDisabled(allTaxesExempt);
                        selectionMenu.getMain().add(taxExemptButton);
                        if (!combo) {
                            Button button = new Button("COMMENTS", resourceBundle.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/comment");
                            button.setFontColor(commentsFontColor);
                            button.setBackgroundColor(commentsButtonColor);
                            // Comments are blocked once the description reaches 254 characters.
                            // For example, length 253 gives 254 < 255 and stays enabled, while
                            // length 254 gives 255 and is disabled. A null description always
                            // leaves the button enabled.
                            button.setDisabled(mainSelection.getDescription() != null && mainSelection.getDescription().length() + 1 >= 255);
                            selectionMenu.getMain().add(button);
                        }
                        Button modifyPriceButton = new Button("MODIFY_PRICE", resourceBundle.getString("MODIFY_PRICE").toUpperCase(), "price", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/price");
                        modifyPriceButton.setFontColor(modifyPriceFontColor);
                        modifyPriceButton.setBackgroundColor(modifyPriceButtonColor);
                        selectionMenu.getMain().add(modifyPriceButton);
                        if (!showModifiers && !combo && size <= 1) {
                            Button button = new Button("MODIFY", resourceBundle.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/modifyMenu");
                            button.setFontColor(ingredientFontColor);
                            button.setBackgroundColor(ingredientButtonColor);
                            button.setDisabled(!modifiable);
                            selectionMenu.getMain().add(button);
                        }
                        if (!mainSelection.isLoyaltyRedemption() && !(mainSelection.getParent() instanceof ComboSelection)) {
                            Button button = new Button("REDEEM_LOYALTY_POINTS", resourceBundle.getString("REDEEM_LOYALTY_POINTS").toUpperCase(), "loyalty-points", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/redeemLoyalty");
                            button.setFontColor(redeemLoyaltyFontColor);
                            button.setBackgroundColor(redeemLoyaltyButtonColor);
                            // Redeeming loyalty is disabled when the loyalty module is off, the
                            // order already has any discount, or the selection is part of a
                            // selection group.
                            button.setDisabled(!loyaltyModule || mainSelection.getOrder().getDiscountCount() != 0 || mainSelection.hasSelectionGroupRemoteId());
                            selectionMenu.getMain().add(button);
                        }
                        if (mainSelection instanceof TimeBasedSelection) {
                            Button button = new Button("FINALIZE", resourceBundle.getString("FINALIZE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/finalize");
                            button.setFontColor(finalizeFontColor);
                            button.setBackgroundColor(finalizeButtonColor);
                            // The finalize button stays visible but disabled once the time-based
                            // selection has been finalized.
                            button.setDisabled(((TimeBasedSelection) mainSelection).isFinalized());
                            selectionMenu.getMain().add(button);
                        }
                        if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && !(mainSelection instanceof WineEmotionSelection) && !(mainSelection instanceof EBeerSelection)) {
                            addFireHoldButtons(store, selectionMenu, customerOrder, selections);
                        }
                        // WEIGHT is enabled only for weigh-only selections, and PRINT is disabled
                        // for them. PRINT appears only when the store has at least one label
                        // printer.
                        if (mainItem != null && mainItem.useScale()) {
                            Button button = new Button("WEIGHT", resourceBundle.getString("WEIGHT").toUpperCase(), "scale", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/weight");
                            button.setDisabled(!mainSelection.isWeighOnly(store));
                            selectionMenu.getMain().add(button);
                            if (Manager.getStore().getLabelPrinterCount() > 0) {
                                Button printButton = new Button("PRINT", resourceBundle.getString("PRINT").toUpperCase(), "print", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/print");
                                printButton.setDisabled(mainSelection.isWeighOnly(store));
                                selectionMenu.getMain().add(printButton);
                            }
                        }
                        selectionMenu.getMain().add(new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/info"));
                    } else if (!mainSelection.isLoyaltyRedemption()) {
                        boolean modifiable = !showModifiers && isModifiable(store, menu, mainSelection);
                        if (menu.getSideItemCount() > 0 && item != null) {
                            Button button = new Button("SIDES", resourceBundle.getString("SIDES").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/item/" + item.getId());
                            button.setFontColor(sideItemFontColor);
                            button.setBackgroundColor(sideItemButtonColor);
                            button.setDisabled(menu == null || size > 1 || !menu.getSideItems().hasMoreElements());
                            selectionMenu.getMain().add(button);
                        }
                        Button commentsButton = new Button("COMMENTS", resourceBundle.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/comment");
                        commentsButton.setFontColor(commentsFontColor);
                        commentsButton.setBackgroundColor(commentsButtonColor);
                        commentsButton.setDisabled(mainSelection.getDescription() != null && mainSelection.getDescription().length() + 1 >= 255);
                        selectionMenu.getMain().add(commentsButton);
                        if (!showModifiers) {
                            Button button = new Button("MODIFY", resourceBundle.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/modifyMenu");
                            button.setFontColor(ingredientFontColor);
                            button.setBackgroundColor(ingredientButtonColor);
                            button.setDisabled(!modifiable);
                            selectionMenu.getMain().add(button);
                        }
                        if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"))) {
                            addFireHoldButtons(store, selectionMenu, customerOrder, selections);
                        }
                        selectionMenu.getMain().add(new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/info"));
                    }
                    // A combo with a valid combo item gets one modifier button per combo group
                    // that offers more than one main item. Groups with a single main item get
                    // none.
                    if (combo) {
                        ComboSelection comboSelection = (ComboSelection) mainSelection;
                        if (comboSelection.getComboItem() != null && comboSelection.verifyComboItem(store)) {
                            Enumeration comboItemComboGroups = comboSelection.getComboItem().getComboItemComboGroups();
                            while (comboItemComboGroups.hasMoreElements()) {
                                ComboItem.ComboItemComboGroup comboItemComboGroup = (ComboItem.ComboItemComboGroup) comboItemComboGroups.nextElement();
                                if (comboItemComboGroup.getComboGroup().getComboGroupMainItemCount() > 1) {
                                    Button button = new Button(comboItemComboGroup.getComboGroup().getClass().getName(), comboItemComboGroup.getComboGroup().getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + customerOrder.getRemoteId() + "/selection/" + mainSelection.getRemoteId() + "/comboGroup/" + comboItemComboGroup.getComboGroup().getId());
                                    button.setFontColor(sideItemFontColor);
                                    button.setBackgroundColor(sideItemButtonColor);
                                    selectionMenu.getModifiers().add(button);
                                }
                            }
                        }
                    } else if (showModifiers) {
                        // With SHOW_MODIFIERS on, the modifier list is filled inline, which is why
                        // the MODIFY buttons above are omitted.
                        selectionMenu.getModifiers().addAll(getModifiers(store, customerOrder, mainSelection));
                    }
                } else if (mainSelection.isLoyaltyRedemption()) {
                    String redeemLoyaltyFontColor = store.getParam("REDEEM_LOYALTY_POINTS_FONT_COLOR");
                    String redeemLoyaltyButtonColor = store.getParam("REDEEM_LOYALTY_POINTS_BUTTON_COLOR");
                    Button button = new Button("REDEEM_LOYALTY_POINTS", resourceBundle.getString("REMOVE").toUpperCase() + " - " + resourceBundle.getString("REDEEM_LOYALTY_POINTS").toUpperCase(), "loyalty-points", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/redeemLoyalty");
                    button.setFontColor(redeemLoyaltyFontColor);
                    button.setBackgroundColor(redeemLoyaltyButtonColor);
                    selectionMenu.getMain().add(button);
                }
                // In the single-selection path MOVE_ITEMS is always added, even for loyalty
                // redemptions and special selection types.
                Button button = new Button("MOVE_ITEMS", resourceBundle.getString("MOVE_ITEMS").toUpperCase(), "", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/move/");
                button.setFontColor(moveItemsFontColor);
                button.setBackgroundColor(moveItemsButtonColor);
                selectionMenu.getMain().add(button);
                // The single-selection path wraps the menu in a Mappable array, while the
                // multi-selection (186) and empty (415) paths pass the bare SelectionMenu. The
                // response shape therefore depends on how many selections were found.
                return Application.generateResponseMessage(message, new Mappable[]{selectionMenu});
            }
            return Application.generateResponseMessage(message, selectionMenu);
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Builds the button menu for one side selection of a main selection on the checked-out order.
     * The order must be checked out and its remote id must equal orderId, otherwise a Status is
     * returned. A selectionId that does not resolve to a MainSelection ends in the catch below and
     * comes back as a Status carrying the exception message.
     */
    private static UIResponseEventMessage getSideSelectionMenu(UIRequestEventMessage requestEventMessage, Store store, String orderId, Order order, String selectionId, String sideSelectionId) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        // The order lock is taken before reading the current order. It is released in finally on
        // every return path, including the catch.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if(customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    MainSelection mainSelection = (MainSelection) customerOrder.getSelection(selectionId, true);
                    Selection selection = mainSelection.getSelection(sideSelectionId);
                    String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
                    String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
                    String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
                    String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");
                    boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
                    boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
                    boolean showModifiers = Boolean.parseBoolean(store.getParam("SHOW_MODIFIERS"));
                    SelectionMenu menu = new SelectionMenu();
                    menu.setSeatView(seatView);
                    menu.setCourseView(courseView);
                    menu.setOrder(order);
                    if(selection != null && selection instanceof SideSelection) {
                        menu.setSeat(selection.getSeat());
                        menu.setCourse(selection.getCourse());
                        Item item = selection.getItem(store, false);
                        if (item != null) {
                            menu.setItem(new com.selnoto.touchscreen.ui.Item(store, item));
                        }
                        // Loyalty redemptions get no quantity, void, comment, modify, fire/hold or
                        // info buttons. Only the item, and inline modifiers when SHOW_MODIFIERS is
                        // on, are sent.
                        if (!mainSelection.isLoyaltyRedemption()) {
                            String commentsFontColor = store.getParam("COMMENTS_FONT_COLOR");
                            String commentsButtonColor = store.getParam("COMMENTS_BUTTON_COLOR");
                            Menu m = (Menu) store.getMenu(selection.getMenuId());
                            Recipe recipe = (Recipe) selection.getRecipe();
                            if (recipe != null) {
                                m.getSideItem(recipe);
                            }
                            Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + selection.getRemoteId() + "/decrement");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            menu.getMain().add(button);
                            button = new Button("+", "", "add", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + selection.getRemoteId() + "/increment");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            menu.getMain().add(button);
                            button = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + selection.getRemoteId());
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            menu.getMain().add(button);
                            if(Boolean.parseBoolean(store.getParam("SELECTION_QUANTITY"))) {
                                button = new Button("QUANTITY", resourceBundle.getString("QUANTITY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + selection.getRemoteId() + "/quantity");
                                button.setFontColor(quantityFontColor);
                                button.setBackgroundColor(quantityButtonColor);
                                menu.getMain().add(button);
                            }
                            // Comments address the side selection by its own remote id, without
                            // the main selection path used by the quantity buttons above.
                            button = new Button("COMMENTS", resourceBundle.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/comment");
                            button.setFontColor(commentsFontColor);
                            button.setBackgroundColor(commentsButtonColor);
                            // A description of 254 or more characters disables COMMENTS, because
                            // the length plus one must stay below 255. For example, 253 characters
                            // gives 254 and stays enabled, while 254 characters gives 255 and is
                            // disabled.
                            button.setDisabled(selection.getDescription() != null && (selection.getDescription().length() + 1) >= 255);
                            menu.getMain().add(button);
                            // MODIFY and the inline modifiers are mutually exclusive. MODIFY
                            // appears only when SHOW_MODIFIERS is off, and the modifiers are
                            // attached below only when it is on.
                            if (!showModifiers) {
                                button = new Button("MODIFY", resourceBundle.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/modifyMenu");
                                button.setFontColor(ingredientFontColor);
                                button.setBackgroundColor(ingredientButtonColor);
                                button.setDisabled(!isModifiable(store, m, selection));
                                menu.getMain().add(button);
                            }
                            if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"))) {
                                // Fire/hold buttons are not offered for WineEmotionSelection or
                                // EBeerSelection. The single selection is wrapped in a list
                                // because addFireHoldButtons takes a list.
                                if (!(selection instanceof WineEmotionSelection) && !(selection instanceof EBeerSelection)) {
                                    ArrayList<Selection> s = new ArrayList<>();
                                    s.add(selection);
                                    addFireHoldButtons(store, menu, customerOrder, s);
                                }
                            }
                            // The info button gets no font or background colour, so it keeps the
                            // Button defaults.
                            button = new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/info");
                            menu.getMain().add(button);
                        }
                        if (showModifiers) {
                            menu.setModifiers(getModifiers(store, customerOrder, selection));
                        }
                        return Application.generateResponseMessage(requestEventMessage, menu);
                    } else {
                        // When the id does not name a SideSelection, the menu goes back with no
                        // item and no buttons, wrapped in an array, unlike the populated menu
                        // above.
                        return Application.generateResponseMessage(requestEventMessage, new Mappable[]{menu});
                    }
                } else {
                    return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")});
                }
            } else {
                return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "Use checkout endpoint to check out order before calling getSideSelectionMenu.")});
            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Builds the inline modifier buttons in a fixed order: the recipe's preparation groups, then
     * store preparation groups not already listed, then recipe ingredients, then the menu's
     * additional ingredients. With no recipe, only store groups and additional ingredients can
     * appear.
     */
    private static ArrayList<Mappable> getModifiers(Store store, CustomerOrder order, Selection selection) {
        ArrayList<Mappable> data = new ArrayList<Mappable>();
        // Tracks what has already been listed. A store group is skipped when the TreeSet holds an
        // element whose compareTo matches it, not when equals does. PreparationGroup and
        // Ingredient objects share this set, so they must be mutually comparable or add throws
        // ClassCastException.
        TreeSet<Object> ta = new TreeSet<>();
        Menu menu = (Menu) store.getMenu(selection.getMenuId());
        Recipe recipe = (Recipe) selection.getRecipe();
        String prepGroupFontColor = store.getParam("PREP_GROUP_FONT_COLOR");
        String prepGroupButtonColor = store.getParam("PREP_GROUP_BUTTON_COLOR");
        String additionalIngredientFontColor = store.getParam("ADDITIONAL_INGREDIENT_FONT_COLOR");
        String additionalIngredientButtonColor = store.getParam("ADDITIONAL_INGREDIENT_BUTTON_COLOR");
        String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
        String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");
        String modifierBarCols = Configuration.getParam("TS_MODIFIER_BAR_COLS");
        if (recipe != null) {
            Enumeration<PreparationGroup> enumeration = recipe.getPreparationGroups();
            while (enumeration.hasMoreElements()) {
                com.selnoto.touchscreen.PreparationGroup group = (com.selnoto.touchscreen.PreparationGroup) enumeration.nextElement();
                if (!group.isDisabled()) {
                    Button button = new Button(group.getClass().getName(), group.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + group.getId());
                    // Integer.toString(color, 16) gives lowercase hex without leading zeros, so
                    // 0x0000FF becomes "ff" and 0x00FF00 becomes "ff00". Without a group colour,
                    // the store parameter is used.
                    button.setFontColor(group.hasFontColor() ? Integer.toString(group.getFontColor(), 16) : prepGroupFontColor);
                    button.setBackgroundColor(group.hasBackgroundColor() ? Integer.toString(group.getBackgroundColor(), 16) : prepGroupButtonColor);
                    data.add(button);
                    ta.add(group);
                    // The required marker is added only when TS_MODIFIER_BAR_COLS is set to any
                    // value. Otherwise required groups look the same as optional ones.
                    if (modifierBarCols != null && recipe.isRequired(group)) {
                        button.setIconUrl(Selnoto.getResourceBundle().getString("FILLED_CIRCLE"));
                    }
                }
            }
        }
        Enumeration enumeration = store.getPreparationGroups(true);
        while (enumeration.hasMoreElements()) {
            com.selnoto.touchscreen.PreparationGroup group = (com.selnoto.touchscreen.PreparationGroup) enumeration.nextElement();
            if (!group.isDisabled() && !ta.contains(group)) {
                Button button = new Button(group.getClass().getName(), group.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + group.getId());
                button.setFontColor(group.hasFontColor() ? Integer.toString(group.getFontColor(), 16) : prepGroupFontColor);
                button.setBackgroundColor(group.hasBackgroundColor() ? Integer.toString(group.getBackgroundColor(), 16) : prepGroupButtonColor);
                data.add(button);
                ta.add(group);
            }
        }
        if (recipe != null) {
            for (Ingredient recipeIngredient : recipe.getIngredients()) {
                // Disabled ingredients are always hidden. A required ingredient is listed only if
                // the recipe also marks it modifiable, so required, non-modifiable ingredients
                // never get a button.
                if (!recipeIngredient.isDisabled() && (!recipe.isRequired(recipeIngredient) || recipe.isModifiable(recipeIngredient))) {
                    Button button = new Button(recipeIngredient.getClass().getName(), recipeIngredient.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/ingredient/" + recipeIngredient.getId() + "/menu");
                    button.setFontColor(ingredientFontColor);
                    button.setBackgroundColor(ingredientButtonColor);
                    data.add(button);
                    ta.add(recipeIngredient);
                }
            }
        }
        // Additional ingredients are offered only for a MainSelection whose menu was found. For
        // any other selection type, this section adds nothing.
        if (selection instanceof MainSelection && menu != null) {
            Enumeration enumeration1 = menu.getAdditionalIngredients();
            while (enumeration1.hasMoreElements()) {
                AdditionalIngredient i = (AdditionalIngredient) enumeration1.nextElement();
                com.selnoto.touchscreen.Ingredient ingredient = i.getIngredient();
                // Additional ingredients already in the recipe are skipped, since the recipe
                // ingredient loop covers them. With no recipe, every enabled additional ingredient
                // is listed.
                if (!i.isDisabled() && (recipe == null || !recipe.contains(ingredient))) {
                    Button button = new Button(i.getClass().getName(), i.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/additionalIngredient/" + i.getId());
                    button.setFontColor(additionalIngredientFontColor);
                    button.setBackgroundColor(additionalIngredientButtonColor);
                    data.add(button);
                    ta.add(ingredient);
                }
            }
        }
        return data;
    }


    /**
     * Builds the menu for all active selections whose group matches recipeGroupId. Quantity, void
     * and tax buttons address the whole order, and only the comp button is scoped to the group.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionMenu(UIRequestEventMessage requestEventMessage, Store store, String orderId, String recipeGroupId) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order == null) {
                return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "Use checkout endpoint to check out order before calling getRecipeGroupSelectionMenu.")});
            }
            if(!order.getRemoteId().equals(orderId)) {
                return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")});
            }
            RecipeGroup recipeGroup = (RecipeGroup) store.getRecipeGroup(recipeGroupId);
            if(recipeGroup == null) {
                return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "Invalid group.")});
            }
            ArrayList<MainSelection> selections = new ArrayList<>();
            String compFontColor = store.getParam("COMP_FONT_COLOR");
            String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
            String taxFontColor = store.getParam("TAX_FONT_COLOR");
            String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
            String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
            String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
            SelectionMenu selectionMenu = new SelectionMenu();
            boolean taxExemptAvailable = true;
            boolean usesScale = false;
            for(MainSelection selection : order.getActiveSelections()) {
                // A selection belongs to the group only when getGroupName returns exactly
                // recipeGroupId.
                if(CustomerOrder.getGroupName(store, selection).equals(recipeGroupId)) {
                    selections.add(selection);
                    // If any selection in the group uses a scale, the "+" button is disabled
                    // below.
                    if(selection.usesScale(store)) {
                        usesScale = true;
                    }
                    // Once one selection has a tax that is not exempt by default, the flag stays
                    // false and later selections are not checked.
                    if(taxExemptAvailable) {
                        // The tax exemption button stays disabled only while every tax is exempt by default
                        boolean exempt = true;
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            if(!selection.isExemptByDefault(tax)) {
                                exempt = false;
                                break;
                            }
                        }
                        if(!exempt) {
                            taxExemptAvailable = false;
                        }
                    }
                }
            }
            Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/decrement");
            button.setFontColor(quantityFontColor);
            button.setBackgroundColor(quantityButtonColor);
            selectionMenu.getMain().add(button);
            button = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/increment");
            button.setFontColor(quantityFontColor);
            button.setBackgroundColor(quantityButtonColor);
            button.setDisabled(usesScale);
            selectionMenu.getMain().add(button);
            button = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId);
            button.setFontColor(quantityFontColor);
            button.setBackgroundColor(quantityButtonColor);
            selectionMenu.getMain().add(button);
            button = new Button("COMPLIMENTARY_BTN", resourceBundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/recipeGroup/" + recipeGroupId + "/comp");
            button.setFontColor(compFontColor);
            button.setBackgroundColor(compButtonColor);
            selectionMenu.getMain().add(button);
            button = new Button("TAX_EXEMPTION", resourceBundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
            button.setFontColor(taxFontColor);
            button.setBackgroundColor(taxButtonColor);
            // The button is disabled while taxExemptAvailable is still true. That happens when
            // every matching selection is exempt by default from every order tax, when the order
            // has no taxes, or when no selection matched the group at all.
            button.setDisabled(taxExemptAvailable);
            selectionMenu.getMain().add(button);
            return Application.generateResponseMessage(requestEventMessage, selectionMenu);
        } catch (Exception ex) {
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Lists one button per order tax, each PUT to that tax's exemption, followed by a NONE button
     * that DELETEs the order's tax exemption. An order with no taxes gets only NONE.
     */
    private static UIResponseEventMessage getOrderTaxes(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    ArrayList<Mappable> data = new ArrayList<>();
                    String taxFontColor = store.getParam("TAX_FONT_COLOR");
                    String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
                    for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                        Button button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt/" + tax.getName());
                        button.setFontColor(taxFontColor);
                        button.setBackgroundColor(taxButtonColor);
                        data.add(button);
                    }
                    Button button = new Button("TAX", resourceBundle.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
                    button.setFontColor(taxFontColor);
                    button.setBackgroundColor(taxButtonColor);
                    data.add(button);
                    return Application.generateResponseMessage(requestEventMessage, data);
                } else {
                    return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderTaxes."));
            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Works on the selections that getSelections draws from the request. An empty result is
     * answered with the UNAUTHORIZED status instead of a tax list.
     */
    private static UIResponseEventMessage getSelectionTaxes(UIRequestEventMessage requestEventMessage, Store store, String orderId) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    if(!selections.isEmpty()) {
                        ArrayList<Mappable> data = new ArrayList<>();
                        String taxFontColor = store.getParam("TAX_FONT_COLOR");
                        String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
                        for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            // A tax is listed unless every selected selection is already exempt
                            // from it. The NONE button is always appended after the taxes.
                            boolean exempt = true;
                            for (MainSelection selection : selections) {
                                if (!selection.isExempt(tax)) {
                                    exempt = false;
                                }
                            }
                            if (!exempt) {
                                Button button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt/" + tax.getName());
                                button.setFontColor(taxFontColor);
                                button.setBackgroundColor(taxButtonColor);
                                data.add(button);
                            }
                        }
                        Button button = new Button("TAX", resourceBundle.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
                        button.setFontColor(taxFontColor);
                        button.setBackgroundColor(taxButtonColor);
                        data.add(button);
                        return Application.generateResponseMessage(requestEventMessage, data);
                    } else {
                        return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                    }
                } else {
                    return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionTaxes."));
            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Builds the tax buttons for the selections of one recipe group. A tax is offered only if at
     * least one of those selections is not yet exempt from it. A NONE button is always appended to
     * clear the group's exemptions.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionTaxes(UIRequestEventMessage message, Store store, String orderRemoteId, String recipeGroupRemoteId){
        UIResponseEventMessage responseMessage;
        ResourceBundle bundle = ResourceBundle.getInstance();
        // The lock is taken before the try so that the finally block unlocks only a lock that was
        // actually acquired.
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null){
                if(order.getRemoteId().equals(orderRemoteId)){
                    ArrayList<MainSelection> selections = getSelections(store, order, recipeGroupRemoteId);
                    // No selections for the recipe group yields an UNAUTHORIZED status rather than
                    // a list holding just the NONE button.
                    if(!selections.isEmpty()){
                        ArrayList<Mappable> buttons = new ArrayList<Mappable>();
                        String color = store.getParam("TAX_FONT_COLOR");
                        String backgroundColor = store.getParam("TAX_BUTTON_COLOR");
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()){
                            // Starts as exempt and is cleared by any selection still paying the
                            // tax. So a tax drops out of the list only when every selection in the
                            // group is exempt from it.
                            boolean exempt = true;
                            for(MainSelection selection : selections){
                                if(!selection.isExempt(tax)){
                                    exempt = false;
                                }
                            }
                            if(!exempt){
                                Button button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/recipeGroup/" + recipeGroupRemoteId + "/taxExempt/" + tax.getName());
                                button.setFontColor(color);
                                button.setBackgroundColor(backgroundColor);
                                buttons.add(button);
                            }
                        }
                        // Added even when every tax was filtered out, so the list is never empty.
                        Button button = new Button("TAX", bundle.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/recipeGroup/" + recipeGroupRemoteId + "/taxExempt");
                        button.setFontColor(color);
                        button.setBackgroundColor(backgroundColor);
                        buttons.add(button);
                        responseMessage = Application.generateResponseMessage(message, buttons);
                    }else{
                        responseMessage = Application.generateResponseMessage(message, new Status(true, 0, bundle.getString("UNAUTHORIZED")));
                    }
                }else{
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            }else{
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getRecipeGroupSelectionTaxes."));
            }
        }catch(Exception e){
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        }finally{
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseMessage;
    }

    /**
     * Builds the order properties menu: module flags, order details, and buttons filtered by store
     * parameters and the user's grants.
     */
    private static UIResponseEventMessage getOrderPropertiesMenu(UIRequestEventMessage message, Store store, String orderRemoteId){
        UIResponseEventMessage responseMessage;
        ResourceBundle bundle = ResourceBundle.getInstance();
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null){
                if(order.getRemoteId().equals(orderRemoteId)){
                    OrderPropertiesMenu menu = new OrderPropertiesMenu();
                    String compFontColor = store.getParam("COMP_FONT_COLOR");
                    String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
                    String discountFontColor = store.getParam("DISCOUNT_FONT_COLOR");
                    String discountButtonColor = store.getParam("DISCOUNT_BUTTON_COLOR");
                    String taxFontColor = store.getParam("TAX_FONT_COLOR");
                    String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
                    boolean allowIncreasePrice = Boolean.parseBoolean(store.getParam("ALLOW_INCREASE_PRICE"));
                    menu.setCustomerAccounts(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")));
                    menu.setFireHold(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")));
                    menu.setFutureOrders(Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS")));
                    menu.setGratuityModule(Boolean.parseBoolean(store.getParam("MODULE_GRATUITY")));
                    // An order the order manager does not yet contain is reported as new.
                    menu.setNewOrder(!Manager.getOrderManager().contains(order));
                    menu.setId(order.getId());
                    menu.setCreated(new Date(order.getLocalCreated()));
                    // Future orders show their close date as the requested time; all other orders
                    // show the requested date.
                    menu.setRequested(order.isFutureOrder() ? order.getCloseDate() : order.getRequestedDate());
                    menu.setSeats(order.getSeats());
                    menu.setGratuityPercentage(order.isGratuityPercentage());
                    menu.setMessage(order.getCustomer() == null ? null : order.getCustomer().getMessage(store));
                    // The gratuity is filled in only when one is suggested, as the absolute value
                    // of the gratuity percentage.
                    if(order.getGratuitySuggested() > 0){
                        menu.setGratuity(Math.abs(order.getGratuityPercentage()));
                    }
                    // For percentage gratuities the current percentage mirrors the gratuity set
                    // just above. Otherwise it comes from the order's own computed percent.
                    if(order.isGratuityPercentage()){
                        menu.setCurrentGratuityPercentage(menu.getGratuity());
                    }else{
                        menu.setCurrentGratuityPercentage(order.getGratuityPercent());
                    }
                    Button button;
                    button = new Button("COMPLIMENTARY_BTN", bundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/comp");
                    button.setFontColor(compFontColor);
                    button.setBackgroundColor(compButtonColor);
                    menu.getMenu().add(button);
                    button = new Button("DISCOUNT_BTN", bundle.getString("DISCOUNT_BTN").toUpperCase(), "discount", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/discount");
                    button.setFontColor(discountFontColor);
                    button.setBackgroundColor(discountButtonColor);
                    menu.getMenu().add(button);
                    button = new Button("TAX_EXEMPTION", bundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/taxExempt");
                    button.setFontColor(taxFontColor);
                    button.setBackgroundColor(taxButtonColor);
                    menu.getMenu().add(button);
                    // VOID reuses the discount colors; there is no separate void color parameter.
                    button = new Button("VOID", bundle.getString("VOID").toUpperCase(), "", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId);
                    button.setFontColor(discountFontColor);
                    button.setBackgroundColor(discountButtonColor);
                    menu.getMenu().add(button);
                    if(menu.isCustomerAccounts()){
                        // Directions and map buttons need a customer, a configured GOOGLE_API_KEY
                        // parameter, and the browser enabled.
                        if (order.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                            Customer customer = (Customer) order.getCustomer();
                            String directions = customer.getDrivingDirections(store);
                            boolean noDrivingDirections = directions == null || directions.isEmpty();
                            button = new Button("GET_DIRECTIONS", bundle.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode()));
                            menu.getMenu().add(button);
                            // The map is treated as a delivery map for delivery, online delivery,
                            // catering and online catering orders.
                            button = new Button("GET_MAP", bundle.getString("GET_MAP").toUpperCase(), "", getMapUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode(), customer.getLatitude(), customer.getLongitude(), order.isDelivery() || order.isOnlineDelivery() || order.isCatering() || order.isOnlineCatering(), noDrivingDirections));
                            menu.getMenu().add(button);
                        }
                        // Opens the new-customer view when no customer is attached, otherwise the
                        // customer view.
                        button = new Button("CUSTOMER", bundle.getString("CUSTOMER").toUpperCase(), order.getCustomer() == null ? "new-customer" :  "customer", "GET", null);
                        menu.getMenu().add(button);
                        button = new Button("LOYALTY", bundle.getString("LOYALTY").toUpperCase(), "loyalty", "GET", null);
                        menu.getMenu().add(button);
                    }
                    // Needs both the user's MODIFY_ITEM_PRICE grant and the store's
                    // ALLOW_INCREASE_PRICE parameter.
                    if(user.isGranted("MODIFY_ITEM_PRICE") && allowIncreasePrice){
                        button = new Button("INCREASE_PRICE", bundle.getString("INCREASE_PRICE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/increasePrice");
                        menu.getMenu().add(button);
                    }
                    // Order types that offer a delivery charge
                    if(order.getType() == CustomerOrder.TYPE_DELIVERY || order.getType() == CustomerOrder.TYPE_CATERING){
                        button = new Button("DELIVERY_CHARGE", bundle.getString("DELIVERY_CHARGE").toUpperCase(), "", "GET", null);
                        menu.getMenu().add(button);
                    }
                    responseMessage = Application.generateResponseMessage(message, menu);
                }else{
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            }else{
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderPropertiesMenu."));
            }
        }catch(Exception e){
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        }finally{
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseMessage;
    }

    /**
     * Decrements one unit, or removes completely when completeRemove is set, for each given
     * selection, newest first. Selections present in the order backup need REMOVE_ITEM
     * authorization. Authorized removals are logged and alerted.
     */
    private static void decrementSelections(UIRequestEventMessage message, CustomerOrder order, ArrayList<MainSelection> selections, boolean completeRemove, String comment, Status status) throws Exception{
        Store store = Manager.getStore();
        Vector<String> added = new Vector<String>();
        Vector<MainSelection> selections2 = new Vector<MainSelection>(selections);
        Vector<MainSelection> toRemove = new Vector<MainSelection>();
        Vector<MainSelection> toDecrement = new Vector<MainSelection>();
        // Reversed copy, so the selections are walked from the end of the list while the caller's
        // list keeps its order.
        Collections.reverse(selections2);
        boolean newSelection = false;
        boolean authorized = false;
        for(MainSelection selection : selections2){
            MainSelection backupSelection = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            boolean canRemove = true;
            // When decrementing, only the first selection met per selection group is touched.
            // Later selections sharing that group id are skipped.
            if(!completeRemove){
                if(selection.hasSelectionGroupRemoteId()){
                    canRemove = !added.contains(selection.getSelectionGroupRemoteId());
                    added.addElement(selection.getSelectionGroupRemoteId());
                }
            }
            if(canRemove){
                // Complete removal leaves gift card, delivery charge, deposit, finalized Sacoa,
                // WineEmotion, EBeer and loyalty redemption selections in place. Plain decrements
                // apply to every type.
                if(!completeRemove || !(selection instanceof GiftCardSelection || selection instanceof DeliveryChargeSelection || selection instanceof DepositSelection || (selection instanceof SacoaSelection && ((SacoaSelection)selection).isFinalized()) || selection instanceof WineEmotionSelection || selection instanceof EBeerSelection || selection.isLoyaltyRedemption())){
                    toDecrement.add(selection);
                    // Selections not in the backup, or increased since it, need no authorization to remove
                    newSelection = backupSelection == null || (!completeRemove && backupSelection.getQuantity() < selection.getQuantity());
                    // newSelection is overwritten on every pass, so after the loop it describes
                    // the last selection considered.
                    if(!newSelection){
                        // Once granted, the short-circuit skips asking again for the remaining
                        // selections.
                        authorized = authorized || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection), status);
                        if(authorized){
                            toRemove.add(selection);
                        }else{
                            // A refused authorization stops the walk; selections after this one
                            // are not considered.
                            break;
                        }
                    }
                }
            }
        }
        if(authorized){
            boolean enforceComments = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
            boolean removeMainSelection = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            // The reason prompt is raised when no comment was given, or when comments are enforced
            // and the comment is empty.
            if(removeMainSelection && (comment == null || (enforceComments && comment.isEmpty()))){
                Application.generatePromptForReason(status);
            }
        }
        boolean removedAtLeastOne = false;
        // The prompt above can make the status unsuccessful, in which case nothing is changed.
        if((newSelection && !authorized) || (authorized && status.isSuccess())){
            Terminal terminal = Manager.getTerminal();
            User operator = Manager.getUser();
            User manager = message.getForcedByUser(store);
            for(MainSelection selection : toDecrement){
                int originalQuantity = selection.getQuantity();
                // A complete removal always logs an updated quantity of 0.
                int updatedQuantity = !completeRemove ? selection.getQuantity() - 1 : 0;
                // Only selections that needed authorization get an activity log entry and a
                // removal alert.
                if(toRemove.contains(selection)){
                    long currentPrice = selection.getCharge();
                    if(!completeRemove){
                        // When decrementing, the logged current price is per unit. For example, a
                        // charge of 900 at quantity 3 gives 300.
                        currentPrice = currentPrice / selection.getQuantity();
                    }
                    long updatedPrice = selection.getCharge();
                    long priceDiff =  updatedPrice - currentPrice;
                    OrderActivityLog activityLog = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), operator.getId(), manager == null ? -1L : manager.getId(), OrderActivityLog.REMOVE_MAIN_SELECTION, originalQuantity, updatedQuantity, updatedPrice, priceDiff, selection.getNameIncludingMultiplierAndPrefix(), comment);
                    order.add(activityLog);
                    AlertManager.sendSelectionRemoved(store, terminal, operator, manager, selection, originalQuantity, updatedQuantity, updatedPrice, priceDiff, comment == null ? "" : comment);
                }
                if(!completeRemove && selection.getQuantity() > 1){
                    selection.setQuantity(updatedQuantity);
                    // Adjusts by the multiplier scaled by 100 and rounded. For example, a
                    // multiplier of 0.5 passes -50.
                    order(selection, -(int)Math.round(selection.getMultiplierForCalculation() * 100));
                    Display.displaySelection(order, selection, false);
                    if(updatedQuantity > originalQuantity){
                        Manager.fireAddItemActivity(selection, updatedQuantity - originalQuantity, store, terminal, operator, false);
                    }else{
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, selection, Integer.valueOf(originalQuantity - updatedQuantity)));
                    }
                }else{
                    // A quantity of 1, or a complete removal, takes the selection out of the
                    // order.
                    removeSelection(order, selection, message.getForcedByUser(store), comment, true);
                    removedAtLeastOne = true;
                }
            }
        }
        // If removals leave a tax adjustment as the order's only selection, it is removed too,
        // without the flag passed for ordinary removals.
        if(removedAtLeastOne && order.size() == 1){
            MainSelection main = (MainSelection)order.getSelections().iterator().next();
            if(main instanceof TaxAdjustmentSelection){
                removeSelection(order, main, message.getForcedByUser(store), comment, false);
            }
        }
    }

    /**
     * Adds the posted selection to the checked-out order: a menu item when an item id is given,
     * otherwise a Sacoa selection when its type names that class.
     */
    private static UIResponseEventMessage addSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId){
        UIResponseEventMessage responseMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null){
                if(order.getRemoteId().equals(orderRemoteId)){
                    Status status = new Status();
                    Mappable object = status;
                    User operator = Manager.getUser();
                    com.selnoto.touchscreen.ui.Selection mappedSelection = (com.selnoto.touchscreen.ui.Selection)message.getMappable();
                    if(mappedSelection.getItem() != null){
                        Item item = store.getItem(mappedSelection.getItem());
                        Menu menu = (Menu)store.getMenu(mappedSelection.getMenu());
                        addSelection(message, store, terminal, operator, order, order, item, menu.getSection(item), menu, mappedSelection, false, status);
                    }else if(mappedSelection.getType() != null && mappedSelection.getType().equals(SacoaSelection.class.getName())){
                        addSacoaSelection(message, store, terminal, operator, order, order, mappedSelection, status);
                    }
                    // On success, the reply carries a fresh Order snapshot built against the
                    // backup manager along with the status.
                    if(status.isSuccess()){
                        object = new Order(store, order, Manager.getOrderBackupManager());
                        responseMessage = Application.generateResponseMessage(message, object, status);
                    }else{
                        // On failure, the nested status is returned when present, otherwise the
                        // status itself.
                        responseMessage = Application.generateResponseMessage(message, status.getStatus() != null ? status.getStatus() : object);
                    }
                }else{
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            }else{
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addSelection."));
            }
        }catch(Exception e){
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        }finally{
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseMessage;
    }

    /**
     * Builds a MainSelection from a UI selection and adds it to the order, or to the parent combo
     * when nested is true. Combo components are built through recursive calls. Returns null after
     * releasing the new selection whenever status ends up with an error; callers must check status
     * before using the result.
     */
    private static MainSelection addSelection(UIRequestEventMessage message, Store store,
            Terminal terminal, User user, CustomerOrder order,
            RemoteSerializableAdapter adapter, Item item, Section section, Menu menu, 
            com.selnoto.touchscreen.ui.Selection selection, boolean nested, Status status) throws Exception {
        ResourceBundle l10n = Selnoto.getResourceBundle();
        // Seat and course default to 1 when the UI leaves them null.
        MainSelection sel = 
                order.newSelection(
                        item, 
                        store,
                        menu,
                        user, 
                        selection.getSeat() == null ? 1 : selection.getSeat(), 
                        selection.getCourse() == null ? 1 : selection.getCourse(),
                        selection.getQuantity());
        Integer available = sel.getAvailable();
        // Availability is compared in hundredths of a unit. For example, a quantity of 3 becomes
        // 300, so an available value of 250 is refused, and the message reports 250 / 100 = 2
        // because integer division truncates.
        int qty = selection.getQuantity() * 100;

        if(selection.getComment() != null) {
            sel.setDescription(selection.getComment());
        }

        // Create (empty) sub-selections for each possible components of a combo
        if(item instanceof ComboItem && (selection.getSelections() == null || selection.getSelections().isEmpty())) {
            Enumeration<MainItem> items = ((ComboItem)item).getMainItems();
            while(items.hasMoreElements()) {
                MainItem subitem = items.nextElement();
                MainSelection subsel = 
                        order.newSelection(
                                subitem, 
                                store, 
                                (Menu)store.getMenu(subitem), 
                                user, 
                                selection.getSeat() == null ? 1 : selection.getSeat(), 
                                selection.getCourse() == null ? 1 : selection.getCourse(),
                                1);
                subsel.setPrice(0L);
                subsel.setPriceCash(0L);
                ((ComboSelection)sel).add(subsel);
            }
        }
        
        // Refuse a quantity above the available one
        if(order.getType() != CustomerOrder.TYPE_REFUND) {
            if(available != null && available < qty) {
                String params[] = new String[1];
                params[0] = Integer.toString(available/ 100);
                // The selection was already created by newSelection, so it is released before
                // returning null.
                sel.release();
                status.setError(true);
                status.setStatus(new Status(true, 0, 
                        l10n.getString("QUANTITY_UNAVAILABLE", params)));
                return null;
            }
        }

        Rule rule = null;
        if(item instanceof MainItem) {
            rule = store.getSelectionChargeRule((MainItem)item);
        }
        RuleManager.apply(store, sel);
        Integer duplicateQty = null;


        // Duplicate mode is used only at the top level (adapter is the order itself), when the
        // item has a selection charge rule or the configuration flag is set. In this mode the
        // selection is added with quantity 1, and duplicateQty copies are made afterwards. For
        // example, a quantity of 4 gives 1 + 3 copies; a quantity of 1 or less gives no copies.
        if(adapter instanceof CustomerOrder
                && (rule != null || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))) {
            duplicateQty = selection.getQuantity()-1;
            if(rule != null) {
                order.add(rule, sel);
                if(rule instanceof XForY && ((XForY)rule).isGroupItems()) {
                    // The group id is the selection's own remote id. The copies made later get the
                    // same id, which lets the price handlers update the whole group at once.
                    sel.setSelectionGroupRemoteId(sel.getRemoteId());
                }
            }
        } else {
            // Outside duplicate mode, the full quantity stays on a single selection.
            sel.setQuantity(selection.getQuantity());
        }
        
        addPreparations(order, sel, selection, store, menu, section, item);
        
        
        if(selection.getSelections() != null) {
            // When sel is a combo, each entry is a component built recursively with the combo as
            // its adapter. Otherwise each entry is a side item of sel.
            for(com.selnoto.touchscreen.ui.Selection s : selection.getSelections()) {
                if(sel instanceof ComboSelection) {
                    MainItem mainItem = (MainItem)store.getItem(s.getItem());
                    Menu mainItemMenu = (Menu)store.getMenu(mainItem);
                    Section mainItemSection = mainItemMenu.getSection(mainItem);
                    MainSelection mainSel = 
                            addSelection(message, store, terminal, user, order, 
                                    sel, mainItem, 
                                    mainItemSection, mainItemMenu, s, true, status);
                    // The shared status is checked before touching mainSel, because a failed
                    // recursive call returns null.
                    if(status.isSuccess()) {
                        mainSel.removeAllTaxAmounts();
                        mainSel.removeAllTaxAmountsCash();
                        mainSel.removeAllTaxAmountsCredit();
                        // A component tied to a combo group takes that group's addition price and
                        // addition taxes for the item. A component without one is free. Its
                        // regular taxes were cleared just above in both cases.
                        if(s.getRefId() != null) {
                            ComboGroup g = (ComboGroup)store.getComboGroup(s.getRefId());
                            mainSel.setRefId(s.getRefId());
                            mainSel.setPrice(g.getAdditionPrice(mainItem));
                            mainSel.setPriceCash(g.getAdditionPrice(mainItem));
                            mainSel.setPriceCredit(g.getAdditionPriceCredit(mainItem));
                            for(Tax tax : g.getAdditionTaxAmounts(mainItem)) {
                                Long value = g.getAdditionTaxAmount(mainItem, tax);
                                if(value != null) {
                                    mainSel.addAdditionTaxAmount(order.getTax(tax.getName()), value);
                                    mainSel.addAdditionTaxAmountCash(order.getTax(tax.getName()), value);
                                }
                            }
                            for(Tax tax : g.getAdditionTaxAmountsCredit(mainItem)) {
                                Long value = g.getAdditionTaxAmountCredit(mainItem, tax);
                                if(value != null) {
                                    mainSel.addAdditionTaxAmountCredit(order.getTax(tax.getName()), value);
                                }
                            }
                        } else {
                            mainSel.setPrice(0L);
                            mainSel.setPriceCash(0L);
                        }
                    }
                } else {
                    SideItem sItem = (SideItem)store.getItem(s.getItem());
                    // An existing side for the same item is reused, and its quantity is
                    // overwritten rather than added to.
                    MainSelection.Side ss = sel.getSide(sItem);
                    SideSelection sideSel;
                    if(ss == null) {
                        sideSel = order.newSideSelection(sel, sItem, (Menu)store.getMenu(s.getMenu()),  user);
                        sel.add(sideSel);
                    } else {
                        sideSel = (SideSelection)ss.getSelection();
                    }
                    sideSel.setQuantity(s.getQuantity());
                    
                    // Side preparations are charged against the side item, in the parent's
                    // section and menu.
                    addPreparations(order, sideSel, s, store, menu, section, sItem);

                }
            }
        }

        if(selection.getName() != null) {
            sel.setName(selection.getName());
        }
        if(selection.getPrice() != null && selection.getWeight() != null) {
            handleItemPriceAndWeight(message, store, terminal, sel, 
                    selection.getPrice(), 
                    selection.getPriceCash(), 
                    selection.getPriceCredit(),
                        selection.getWeight(), 
                        selection.isWeightManual());
        } else if(selection.getPrice() != null) {
            handleItemPrice(message, store, terminal, sel, 
                    selection.getPrice(), 
                    selection.getPriceCash(), 
                    selection.getPriceCredit());
        } else if(selection.getWeight() != null) {
            handleWeight(message, store, sel, selection.getWeight(), selection.isWeightManual());
        } else {
            // When neither price nor weight was sent, scale items and prompt-for-price items set
            // an error status. The status carries the serialized selection and its remote id, so
            // the UI can ask for the missing value. The check at the next step then releases the
            // selection. Prompting for price happens only at the top level.
            if(item.useScale()) {
                Map<String, Object> map = new HashMap<String, Object>();
                MappingFactoryAdapter pa = new MappingFactoryAdapter(store, store, store);
                map.put("useScale", true);
                map.put("selection", 
                        new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), 
                                sel, new ArrayList<Selection>(), new ArrayList<String>(),
                                Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                                Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null).write(pa, false));
                map.put("selectionRemoteId", sel.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap(map));
            } else if(item.promptForPrice() && adapter instanceof CustomerOrder) {
                Map<String, Object> map = new HashMap<String, Object>();
                MappingFactoryAdapter pa = new MappingFactoryAdapter(store, store, store);
                map.put("promptForPrice", true);
                map.put("selection", 
                        new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), 
                                sel, new ArrayList<Selection>(), new ArrayList<String>(),
                                Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                                Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null).write(pa, false));
                map.put("selectionRemoteId", sel.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap(map));
            }
        }
        // Any error from the price or weight handlers, or from the prompts above, discards the
        // selection here.
        if(!status.isSuccess()) {
            sel.release();
            return null;
        }
        
        if(adapter instanceof CustomerOrder) {
            // Required-choice checks run only for top-level selections; nested components are
            // checked through their parent.
            checkRequired(store, item, section, menu, sel, sel, selection, selection, status);
        }
            
        if(status.isSuccess()) {
            if(duplicateQty != null) {
                // Quantity is forced to 1 only after the required checks ran with the requested
                // quantity.
                sel.setQuantity(1);
            }
            if(adapter instanceof CustomerOrder) {
                addSelection(store, order, sel, true, !nested, status);
            } else {
                // In a nested call the adapter is the parent ComboSelection passed by the
                // recursive call above.
                addSelection(store, (ComboSelection) adapter, sel, !nested);
            }
            if(duplicateQty != null) {
                for(int i = 0;i < duplicateQty;i++) {
                    // Copying stops at the first failure. Copies already made stay in the order.
                    MainSelection nsel = duplicateSelection(message, store, sel, status);
                    if(nsel == null) {
                        break;
                    } else {
                        // Each copy joins the original's group so later price changes reach it.
                        nsel.setSelectionGroupRemoteId(sel.getSelectionGroupRemoteId());
                    }
                }
            }
            // One activity is fired for the requested quantity, not one per copy.
            Manager.fireAddItemActivity(sel, selection.getQuantity(), store, terminal, user, true);
        } else {
            sel.release();
            return null;
        }


        return sel;
    }

    /**
     * Adds each requested preparation with its charge for this item, section and menu. The cash
     * charge uses the same value as the regular charge.
     */
    private static void addPreparations(CustomerOrder order, Selection sel, com.selnoto.touchscreen.ui.Selection selection, Store store, Menu menu, Section section, Item item) {
        if(selection.getPreparations() != null) {
            for(com.selnoto.touchscreen.ui.Preparation p : selection.getPreparations()) {
                com.selnoto.touchscreen.Preparation pr = (com.selnoto.touchscreen.Preparation)store.getPreparation(p.getId());
                sel.add(pr, pr.getCharge(item, section, menu), pr.getCharge(item, section, menu), pr.getChargeCredit(item, section, menu));
                for(Tax tax : pr.getTaxAmounts()) {
                    Long value = pr.getTaxAmount(item, section, menu, tax);
                    // A null tax amount removes any amount already stored for this preparation and
                    // tax, so a stale value does not remain.
                    if(value != null) {
                        sel.addTaxAmount(pr, order.getTax(tax.getName()), value);
                        sel.addTaxAmountCash(pr, order.getTax(tax.getName()), value);
                    } else {
                        sel.removeTaxAmount(pr, order.getTax(tax.getName()));
                        sel.removeTaxAmountCash(pr, order.getTax(tax.getName()));
                    }
                }
                for(Tax tax : pr.getTaxAmountsCredit()) {
                    Long value = pr.getTaxAmountCredit(item, section, menu, tax);
                    if(value != null) {
                        sel.addTaxAmountCredit(pr, order.getTax(tax.getName()), value);
                    } else {
                        sel.removeTaxAmountCredit(pr, order.getTax(tax.getName()));
                    }
                }
            }
        }
    }


    /**
     * Builds a SacoaSelection directly from UI values, with no catalog item, availability check or
     * rules. It is added to the order before addSelection runs.
     */
    private static MainSelection addSacoaSelection(UIRequestEventMessage message, 
            Store store, Terminal terminal, User user, CustomerOrder order, 
            RemoteSerializableAdapter adapter, com.selnoto.touchscreen.ui.Selection selection, Status status) throws Exception {
        Selnoto.getResourceBundle();
        SacoaSelection sel = new SacoaSelection(order); 
        Manager.getOrderManager().initSelection(sel, true);

        // Only the text "true" (case-insensitive) enables this, because of Boolean.parseBoolean.
        // When enabled, each order tax is passed to addDefault.
        if(Boolean.parseBoolean(store.getParam("SACOA_TAX_EXEMPT"))) {
            for(com.selnoto.CustomerOrderTax t : order.getTaxes()) {
                sel.addDefault(t);
            }
        }
        if(selection.getComment() != null) {
            sel.setDescription(selection.getComment());
        }

        sel.setQuantity(selection.getQuantity());
        sel.setName(selection.getName());
        sel.setPrice(selection.getPrice());
        sel.setPriceCash(selection.getPriceCash());
        sel.setPriceCredit(selection.getPriceCredit());
        sel.setQuantity(selection.getQuantity());
        sel.setOrderedBy(user);
        // Seat is 0 here, while item selections default to seat 1.
        sel.setSeat(0);
        sel.setJsonData(selection.getJsonData());

        order.add(sel);
        addSelection(store, order, sel, true, false, status);
        Manager.fireAddItemActivity(sel, selection.getQuantity(), store, terminal, user, true);

        return sel;
    } 
    
    /**
     * Applies a new price and weight under the order lock, which is released in finally even if
     * logging or the weight update throws.
     */
    private static void handleItemPriceAndWeight(UIRequestEventMessage message, 
            Store store, Terminal terminal, MainSelection sel, long price, Long priceCash, 
            Long priceCredit, int weight, boolean manual) throws Exception {
        User user 			= Manager.getUser();
        User approvedBy 	= message.getForcedByUser(store);

        Manager.getOrderManager().getOrderLock().lock();
        try 
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            // Nothing is logged or changed unless the price or the weight actually differs.
            if(sel.getPrice() != price ||
               sel.getMultiplier() != weight
            ) 
            {
                // For a grouped selection, every member of the group gets the new price. Each
                // member gets its own activity log entry.
                if(sel.hasSelectionGroupRemoteId()) {
                    Enumeration<MainSelection> e = order.getSelectionGroup(sel.getSelectionGroupRemoteId()).elements();
                    while(e.hasMoreElements()) {
                        MainSelection s = e.nextElement();
                        // The old charge is read before the price changes so the log can record
                        // before and after.
                        long oldPrice = s.getCharge();
                        if(sel.getPrice() != price) {
                            s.setPrice(price);
                            // A null cash price falls back to the regular price. The credit price
                            // is stored as given, including null.
                            s.setPriceCash(priceCash == null ? price : priceCash);
                            s.setPriceCredit(priceCredit);
                            order.add(new OrderActivityLog(
                                    StoreManager.generateRemoteId(terminal),
                                    store,
                                    order.getId(), 
                                    terminal.getId(), 
                                    user.getId(), 
                                    approvedBy == null ? -1 : approvedBy.getId(), 
                                    OrderActivityLog.PRICE_CHANGE, 
                                    s.getQuantity(), 
                                    s.getQuantity(), 
                                    oldPrice, 
                                    s.getCharge(), 
                                    s.getNameIncludingMultiplierAndPrefix(), ""));
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, s, user));
                        }
                        if(sel.getMultiplier() != weight) {
                            ((com.selnoto.touchscreen.MainSelection)sel).setWeight(store, user, weight, manual);
                        }
                    }
                } else {
                    long oldPrice = sel.getCharge();
                    if(sel.getPrice() != price) {
                        sel.setPrice(price);
                        sel.setPriceCash(priceCash == null ? price : priceCash);
                        sel.setPriceCredit(priceCredit);
                        order.add(new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal),
                                store,
                                order.getId(), 
                                terminal.getId(), 
                                user.getId(), 
                                approvedBy == null ? -1 : approvedBy.getId(), 
                                OrderActivityLog.PRICE_CHANGE, 
                                sel.getQuantity(), 
                                sel.getQuantity(), 
                                oldPrice, 
                                sel.getCharge(), 
                                sel.getNameIncludingMultiplierAndPrefix(), ""));
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, sel, user));
                    }
                    if(sel.getMultiplier() != weight) {
                        ((com.selnoto.touchscreen.MainSelection)sel).setWeight(store, user, weight, manual);
                    }
                }
            }
        } 
        finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Applies a new price under the order lock, logging and firing an activity for each selection
     * that changes.
     */
    private static void handleItemPrice(UIRequestEventMessage message, 
            Store store, Terminal terminal, MainSelection sel, 
            long price, Long priceCash, Long priceCredit) throws Exception {
        User user 			= Manager.getUser();
        User approvedBy 	= message.getForcedByUser(store);

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            // These selection types keep the entered price in the set charge rather than the price
            // field.
            if(sel instanceof WineEmotionSelection || sel instanceof EBeerSelection) {
                // The cash and credit values are compared in both directions so that null on
                // either side counts as a difference. For example, a stored cash value of null
                // against an incoming 500 fails the first test and passes the second.
                boolean priceDiffers = sel.getSetCharge() == null || (long)sel.getSetCharge() != price;
                if(!priceDiffers) {
                    priceDiffers = sel.getSetChargeCash() != null && 
                            !sel.getSetChargeCash().equals(priceCash);
                }
                if(!priceDiffers) {
                    priceDiffers = priceCash != null && 
                            !priceCash.equals(sel.getSetChargeCash());
                }
                if(!priceDiffers) {
                    priceDiffers = sel.getSetChargeCredit() != null && 
                            !sel.getSetChargeCredit().equals(priceCredit);
                }
                if(!priceDiffers) {
                    priceDiffers = priceCredit != null && 
                            !priceCredit.equals(sel.getSetChargeCredit());
                }
                if(priceDiffers) {
                    if(sel.hasSelectionGroupRemoteId()) {
                        Enumeration<MainSelection> e = order.getSelectionGroup(sel.getSelectionGroupRemoteId()).elements();
                        while(e.hasMoreElements()) {
                            // sel is reassigned to each group member in turn, so after the loop it
                            // refers to the last member.
                            sel = e.nextElement();
                            long oldPrice = sel.getSetCharge() == null ? 0 : sel.getSetCharge();
                            sel.setSetCharge(price);
                            sel.setSetChargeCash(priceCash == null ? price : priceCash);
                            sel.setSetChargeCredit(priceCredit);
                            order.add(new OrderActivityLog(
                                    StoreManager.generateRemoteId(terminal),
                                    store,
                                    order.getId(), 
                                    terminal.getId(), 
                                    user.getId(), 
                                    approvedBy == null ? -1 : approvedBy.getId(), 
                                    OrderActivityLog.PRICE_CHANGE, 
                                    sel.getQuantity(), 
                                    sel.getQuantity(), 
                                    oldPrice, 
                                    sel.getSetCharge(), 
                                    sel.getNameIncludingMultiplierAndPrefix(), ""));
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, sel, user));
                        }
                    } else {
                        long oldPrice = sel.getSetCharge() == null ? 0 : sel.getSetCharge();
                        sel.setSetCharge(price);
                        sel.setSetChargeCash(priceCash == null ? price : priceCash);
                        sel.setSetChargeCredit(priceCredit);
                        order.add(new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal),
                                store,
                                order.getId(), 
                                terminal.getId(), 
                                user.getId(), 
                                approvedBy == null ? -1 : approvedBy.getId(), 
                                OrderActivityLog.PRICE_CHANGE, 
                                sel.getQuantity(), 
                                sel.getQuantity(), 
                                oldPrice, 
                                sel.getSetCharge(), 
                                sel.getNameIncludingMultiplierAndPrefix(), ""));
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, sel, user));
                    }
                }

            } else {
                // Same two-way null comparison as above, applied to price, cash price and credit
                // price.
                boolean priceDiffers = sel.getPrice() != price;
                if(!priceDiffers) {
                    priceDiffers = sel.getPriceCash() != null && 
                            !sel.getPriceCash().equals(priceCash);
                }
                if(!priceDiffers) {
                    priceDiffers = priceCash != null && 
                            !priceCash.equals(sel.getPriceCash());
                }
                if(!priceDiffers) {
                    priceDiffers = sel.getPriceCredit() != null && 
                            !sel.getPriceCredit().equals(priceCredit);
                }
                if(!priceDiffers) {
                    priceDiffers = priceCredit != null && 
                            !priceCredit.equals(sel.getPriceCredit());
                }
                if(priceDiffers) {
                    if(sel.hasSelectionGroupRemoteId()) {
                        Enumeration<MainSelection> e = order.getSelectionGroup(sel.getSelectionGroupRemoteId()).elements();
                        while(e.hasMoreElements()) {
                            sel = e.nextElement();
                            long oldPrice = sel.getCharge();
                            sel.setPrice(price);
                            sel.setPriceCash(priceCash == null ? price : priceCash);
                            sel.setPriceCredit(priceCredit);
                            order.add(new OrderActivityLog(
                                    StoreManager.generateRemoteId(terminal),
                                    store,
                                    order.getId(), 
                                    terminal.getId(), 
                                    user.getId(), 
                                    approvedBy == null ? -1 : approvedBy.getId(), 
                                    OrderActivityLog.PRICE_CHANGE, 
                                    sel.getQuantity(), 
                                    sel.getQuantity(), 
                                    oldPrice, 
                                    sel.getCharge(), 
                                    sel.getNameIncludingMultiplierAndPrefix(), ""));
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, sel, user));
                        }
                    } else {
                        long oldPrice = sel.getCharge();
                        sel.setPrice(price);
                        sel.setPriceCash(priceCash != null ? priceCash : price);
                        sel.setPriceCredit(priceCredit);
                        order.add(new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal),
                                store,
                                order.getId(), 
                                terminal.getId(), 
                                user.getId(), 
                                approvedBy == null ? -1 : approvedBy.getId(), 
                                OrderActivityLog.PRICE_CHANGE, 
                                sel.getQuantity(), 
                                sel.getQuantity(), 
                                oldPrice, 
                                sel.getCharge(), 
                                sel.getNameIncludingMultiplierAndPrefix(), ""));
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, sel, user));
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Weight is applied under the order lock. A selection that belongs to a selection group gets
     * the same weight on every member of that group.
     */
    private static void handleWeight(UIRequestEventMessage message, Store store, MainSelection mainSelection, int weight, boolean weightManual) {
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (mainSelection.hasSelectionGroupRemoteId()) {
	            for (Enumeration e = order.getSelectionGroup(mainSelection.getSelectionGroupRemoteId()).elements(); e.hasMoreElements(); ) {
	                ((com.selnoto.touchscreen.MainSelection)e.nextElement()).setWeight(store, user, weight, weightManual);
	            }
            } else {
                ((com.selnoto.touchscreen.MainSelection)mainSelection).setWeight(store, user, weight, weightManual);
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Checks run in order: preparation groups, then sides (only when the menu has side items),
     * then combo contents. A later check runs only while status is still successful, so status
     * carries the first prompt found.
     */
    private static boolean checkRequired(Store store, Item item, Section section, Menu menu, Selection parentSelection, Selection selection, com.selnoto.touchscreen.ui.Selection rootUiSelection, com.selnoto.touchscreen.ui.Selection uiSelection, Status status) {
        checkRequiredPreparationGroups(store, item, section, menu, parentSelection, selection, rootUiSelection, uiSelection, status);
        if (status.isSuccess() && selection instanceof MainSelection && menu.getSideItemCount() != 0) {
            checkRequiredSides(store, item, (MainSelection)selection, uiSelection, status);
        }
        
        if (status.isSuccess() && selection instanceof ComboSelection) {
            checkComboSelection(store, (ComboSelection)selection, uiSelection, status);
        }
        
        return status.isSuccess();
    }
    
    /**
     * Copies the root's preparation groups onto uiSelection, then recurses into children paired by
     * position, and only where the items at that index are equal. For example, children [A, B]
     * against root children [A, C] recurse into A only. Extra children beyond the root's size are
     * skipped, and a null root does nothing.
     */
    private static void populatePreparationGroups(com.selnoto.touchscreen.ui.Selection uiSelection, com.selnoto.touchscreen.ui.Selection rootUiSelection) {
        if (rootUiSelection != null) {
            uiSelection.setPreparationGroups(rootUiSelection.getPreparationGroups());
            if (uiSelection.getSelections() != null && rootUiSelection.getSelections() != null) {
                int j = 0;
                for (com.selnoto.touchscreen.ui.Selection son : uiSelection.getSelections()) {
                    if (j < rootUiSelection.getSelections().size() && son.getItem().equals(rootUiSelection.getSelections().get(j).getItem())) {
                        populatePreparationGroups(son, rootUiSelection.getSelections().get(j));
                    }
                    j++;
                }
            }
        }
    }
    
    /**
     * Every required preparation group of the recipe is checked, and only the first one missing
     * produces a prompt. Sides of a main selection are then checked recursively with the same
     * parent and root. Returns status.isSuccess(), and on failure the status holds a MappableMap
     * prompt.
     */
    private static boolean checkRequiredPreparationGroups(Store store, Item item, Section section, Menu menu, Selection parentSelection, Selection selection, com.selnoto.touchscreen.ui.Selection rootUiSelection, com.selnoto.touchscreen.ui.Selection uiSelection, Status status) {
        Recipe recipe = (Recipe)selection.getRecipe();
        if (recipe != null) {
	        Enumeration preparationGroups = recipe.getPreparationGroups();
	        while (preparationGroups.hasMoreElements()) {
	            com.selnoto.touchscreen.PreparationGroup preparationGroup = (com.selnoto.touchscreen.PreparationGroup)preparationGroups.nextElement();
	            // A group whose id is already listed on the UI selection counts as answered and is
	            // skipped, even if the selection itself lacks it.
	            if (recipe.isRequired(preparationGroup) && (uiSelection == null || uiSelection.getPreparationGroups() == null || !uiSelection.getPreparationGroups().contains(preparationGroup.getId()))) {
	                boolean missing = false;
	                boolean isSide = selection instanceof SideSelection;
	                // Only side and main selections can be flagged missing; any other selection
	                // type passes this check.
	                if ((isSide && !((SideSelection)selection).contains(preparationGroup)) ||
	                    (selection instanceof MainSelection && !((MainSelection)selection).contains(preparationGroup))) {
	                    missing = true;
	                }
	                
	                if (missing) {
	                    MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
	                    Map<String, Object> map = new HashMap<String, Object>();
	                    
	                    com.selnoto.touchscreen.ui.Selection rootUiSelectionClone = null;
	                    rootUiSelectionClone = new com.selnoto.touchscreen.ui.Selection(
	                            store, 
	                            null, 
	                            null, 
	                            Manager.getOrderBackupManager(), 
	                            parentSelection, 
	                            new ArrayList<Selection>(), 
	                            new ArrayList<String>(),
	                            Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
	                            Boolean.parseBoolean(store.getParam("COURSE_VIEW")),
	                            null);
	                    // The prompt echoes the preparation groups and weight the client already
	                    // sent, so they are kept when the client resubmits.
	                    if (rootUiSelection != null) {
	                        populatePreparationGroups(rootUiSelectionClone, rootUiSelection);
	                        rootUiSelectionClone.setWeight(rootUiSelection.getWeight());
	                        rootUiSelectionClone.setWeightManual(rootUiSelection.isWeightManual());
	                    } else if (uiSelection != null) {
	                        // With no root, the UI selection's groups are placed on the clone's
	                        // child at the side's index within the parent. indexOf gives -1 when
	                        // the side is not found, and then nothing is copied.
	                        if (parentSelection instanceof MainSelection && isSide) {
	                            int sideIndex = ((MainSelection)parentSelection).indexOf(selection.getRemoteId());
	                            if (sideIndex != -1) {
	                                com.selnoto.touchscreen.ui.Selection rootUiSideSelection = rootUiSelectionClone.getSelections().get(sideIndex);
	                                if (rootUiSideSelection != null) {
	                                    rootUiSideSelection.setPreparationGroups(uiSelection.getPreparationGroups());
	                                }
	                            }
	                        }
	                    }
	                    // The prompt holds the group to ask for, the rebuilt selection, and the
	                    // remote id to answer against. The status is set to error with this map as
	                    // its payload.
	                    map.put("promptForPreparationGroup", new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup).write(mappingFactory, false));
	                    map.put("selection", rootUiSelectionClone.write(mappingFactory, false));
	                    map.put("selectionRemoteId", selection.getRemoteId());
	                    status.setError(true);
	                    status.setStatus(new MappableMap(map));
	                    break;
	                }
	            }
	        }
        }
        
        if (status.isSuccess() && selection instanceof MainSelection) {
            for (MainSelection.Side side : ((MainSelection)selection).getActiveSides()) {
                com.selnoto.touchscreen.ui.Selection uiSelectionSideFound = null;
                if (uiSelection != null && uiSelection.getSelections() != null) {
                    for (com.selnoto.touchscreen.ui.Selection uiSelectionSide : uiSelection.getSelections()) {
                        // A UI side matches by menu id and item id; UI entries without an item
                        // never match.
                        if (uiSelectionSide.getMenu() == side.getSelection().getMenuId() &&
                                (uiSelectionSide.getItem() != null) &&
                                (uiSelectionSide.getItem().longValue() == side.getSelection().getItem(store, false, false).getId())) {
                            uiSelectionSideFound = uiSelectionSide;
                            break;
                        }
                    }
                }
                // The side item is looked up in the menu passed in for the main selection.
                Item sideItem = menu.getSideItem(side.getSelection().getRecipe());
                checkRequiredPreparationGroups(store, sideItem, section, menu, parentSelection, side.getSelection(), rootUiSelection, uiSelectionSideFound, status);
                if (status.isError()) {
                    break;
                }
            }
        }
        
        return status.isSuccess();
    }
    
    /**
     * Runs only when a UI selection was sent with no child selections, so sides the client did
     * send are never counted here. Side quantities are summed, so a side count of 2 with one side
     * of quantity 1 gives 1 < 2 and a promptForSides.
     */
    private static boolean checkRequiredSides(Store store, Item item, MainSelection mainSelection, com.selnoto.touchscreen.ui.Selection uiSelection, Status status) {
        if (uiSelection != null && uiSelection.getSelections() == null) {
            int selections = 0;
            for (MainSelection.Side side : mainSelection.getActiveSides()) {
                selections += side.getSelection().getQuantity();
            }
            
            if (selections < mainSelection.getSideCount()) {
                MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                Map<String, Object> map = new HashMap<String, Object>();
                // When the main sits inside a combo, the prompt is built around the combo parent
                // instead of the main itself.
                MainSelection parentSelection = (mainSelection.getParent() instanceof ComboSelection) ? (MainSelection)mainSelection.getParent() : mainSelection;
                com.selnoto.touchscreen.ui.Selection rootUiSelectionClone = new com.selnoto.touchscreen.ui.Selection(
                        store, 
                        null, 
                        null, 
                        Manager.getOrderBackupManager(), 
                        parentSelection, 
                        new ArrayList<Selection>(), 
                        new ArrayList<String>(),
                        Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                        Boolean.parseBoolean(store.getParam("COURSE_VIEW")),
                        null);
                
                if (uiSelection != null) {
                    populatePreparationGroups(rootUiSelectionClone, uiSelection);
                    rootUiSelectionClone.setWeight(uiSelection.getWeight());
                    rootUiSelectionClone.setWeightManual(uiSelection.isWeightManual());
                }
                
                map.put("promptForSides", new com.selnoto.touchscreen.ui.Item(store, item).write(mappingFactory, false));
                map.put("selection", rootUiSelectionClone.write(mappingFactory, false));
                map.put("selectionRemoteId", mainSelection.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap(map));
            }
        }
        return status.isSuccess();
    }
    
    /**
     * Three checks run in order, and each one runs only if the earlier ones passed. Every main
     * item of the combo item needs a matching active selection. Every active main then passes
     * checkRequired. Every combo group must hold exactly its required item count.
     */
    private static boolean checkComboSelection(Store store, ComboSelection comboSelection, com.selnoto.touchscreen.ui.Selection rootUiSelection, Status status) {
        if (comboSelection.getComboItem() != null) {
            com.selnoto.touchscreen.ComboItem comboItem = (com.selnoto.touchscreen.ComboItem)comboSelection.getComboItem();
            ArrayList<MainSelection> mains = new ArrayList<MainSelection>();
            for (MainSelection mainSelection : comboSelection.getActiveSelections()) {
                mains.add(mainSelection);
            }
            
            // Check the main items of the combo item
            for (Enumeration e = comboItem.getMainItems(); e.hasMoreElements() && status.isSuccess(); ) {
                MainItem mainItem = (MainItem)e.nextElement();
                Menu menu = (Menu)store.getMenu(mainItem);
                menu.getSection(mainItem);
                boolean found = false;
                if (menu != null) {
                    for (MainSelection mainSelection : mains) {
                        // Only selections with ref id -1 and the same menu and recipe satisfy a
                        // main item.
                        if (mainSelection.getRefId() == -1 && 
                            mainSelection.getMenuId() == menu.getId() && 
                            mainSelection.getRecipe().getId() == mainItem.getRecipe().getId()) {
                            found = true;
                            mains.remove(mainSelection);
                            break;
                        }
                    }
                }
                
                if (!found) {
                    MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                    Map<String, Object> map = new HashMap<String, Object>();

                    com.selnoto.touchscreen.ui.Selection rootUiSelectionClone = new com.selnoto.touchscreen.ui.Selection(
                            store, 
                            null, 
                            null, 
                            Manager.getOrderBackupManager(), 
                            comboSelection, 
                            new ArrayList<Selection>(), 
                            new ArrayList<String>(),
                            Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                            Boolean.parseBoolean(store.getParam("COURSE_VIEW")),
                            null);
                    if (rootUiSelection != null) {
                        populatePreparationGroups(rootUiSelectionClone, rootUiSelection);
                        rootUiSelectionClone.setWeight(rootUiSelection.getWeight());
                        rootUiSelectionClone.setWeightManual(rootUiSelection.isWeightManual());
                    }

                    map.put("promptForMainItem", new com.selnoto.touchscreen.ui.Item(store, mainItem).write(mappingFactory, false));
                    map.put("selection", rootUiSelectionClone.write(mappingFactory, false));
                    status.setError(true);
                    status.setStatus(new MappableMap(map));
                    break;
                }
            }
            
            if (status.isSuccess()) {
                int j = 0;
                for (MainSelection mainSelection : comboSelection.getActiveSelections()) {
                    Item item = mainSelection.getItem(store, false, false); 
                    Menu menu = (Menu)store.getMenu(item);
                    Section section = menu.getSection(item);
                    com.selnoto.touchscreen.ui.Selection rootUiSelectionSon = null;
                    // UI children are paired with active selections by position; past the end of
                    // the UI list, null is passed instead.
                    if (rootUiSelection != null && rootUiSelection.getSelections() != null && j < rootUiSelection.getSelections().size()) {
                        rootUiSelectionSon = rootUiSelection.getSelections().get(j);
                    }
                    
                    if (!checkRequired(store, item, section, menu, comboSelection, mainSelection, rootUiSelection, rootUiSelectionSon, status)) {
                        break;
                    }
                    j++;
                }
            }
            
            // Check the combo groups items of the combo item
            if (status.isSuccess()) {
                if (comboItem.getComboGroupCount() > 0) {
                    for (Enumeration e = comboItem.getComboItemComboGroups(); e.hasMoreElements(); ) {
                        ComboItem.ComboItemComboGroup comboItemComboGroup = (ComboItem.ComboItemComboGroup)e.nextElement();
                        ComboGroup comboGroup = (ComboGroup)comboItemComboGroup.getComboGroup();
                        // The comparison is for equality, so too many items in a group prompts
                        // just as too few does.
                        if (comboSelection.getComboGroupItemCount(comboGroup) != comboItemComboGroup.getItemCount()) {
                            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                            Map<String, Object> map = new HashMap<String, Object>();

                            com.selnoto.touchscreen.ui.Selection rootUiSelectionClone = new com.selnoto.touchscreen.ui.Selection(
                                    store, 
                                    null, 
                                    null, 
                                    Manager.getOrderBackupManager(), 
                                    comboSelection, 
                                    new ArrayList<Selection>(), 
                                    new ArrayList<String>(),
                                    Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                                    Boolean.parseBoolean(store.getParam("COURSE_VIEW")),
                                    null);
                            if (rootUiSelection != null) {
                                populatePreparationGroups(rootUiSelectionClone, rootUiSelection);
                            }

                            map.put("promptForComboGroup", new com.selnoto.touchscreen.ui.ComboGroup(store, comboGroup, comboItem.getItemCount(comboGroup)).write(mappingFactory, false));
                            map.put("selection", rootUiSelectionClone.write(mappingFactory, false));
                            status.setError(true);
                            status.setStatus(new MappableMap(map));
                            break;
                        }
                    }
                }
            }
        }
        
        return status.isSuccess();
    }

    /**
     * Adds without display and sends the selection to order().
     */
    public static boolean addSelection(Store store, CustomerOrder order, MainSelection mainSelection, Status status) {
        return addSelection(
            store,
            order,
            mainSelection,
            false,
            true,
            status);
    }
    
    /**
     * The hold decision is made before the add, because afterwards the order is never empty. An
     * order with a requested date gets a hold when it is empty or fully held for that date.
     */
    public static boolean addSelection(Store store, CustomerOrder order, MainSelection mainSelection, boolean display, boolean applyOrder, Status status) {
        boolean ok = true;
        boolean holdOrder = false;
        Boolean credit = order.getPaidCredit();
        int originalSize = order.size();
        Date requestedDate = order.getRequestedDate();
        if (requestedDate != null && (order.isEmpty() || order.isAllHold(requestedDate))) {
            holdOrder = true;
        }
        
        mainSelection.switchPricing(store, credit != null && credit);
        order.add(mainSelection);
        RuleManager.applyDonation(store, mainSelection);

        // Orders of type -9 skip the tab funds check and the order() call; they are only displayed
        // when asked.
        if (order.getType() != CustomerOrder.TYPE_REFUND) {
            if (order.isTabFundsThresholdReached(store, Manager.getUser(), true, status)) {
                // If the tab funds threshold is reached, the selection just added is taken out
                // again and false is returned, and no hold is applied.
                order.remove(mainSelection);
                ok = false;
            } else {
                // order() runs only if add grew the order's size. Its amount is quantity times 100
                // times the multiplier, rounded. For example, quantity 2 and multiplier 1.5 give
                // 300.
                if (applyOrder && order.size() > originalSize) {
                    order(mainSelection, (int) Math.round((double) (mainSelection.getQuantity() * 100) * mainSelection.getMultiplierForCalculation()));
                }
                if (display) {
                    Display.displaySelection(order, mainSelection, false);
                }
            }
        } else if (display) {
            Display.displaySelection(order, mainSelection, false);
        }
        
        if (ok) {
            // A future order gets an indefinite hold, which takes precedence over a hold until the
            // requested date.
            if (order.isFutureOrder()) {
                mainSelection.setIndefiniteHold();
            } else if (holdOrder) {
                mainSelection.setHold(requestedDate);
            } 
        }
        
        return ok;
    }

    /**
     * Returns false when applyOrder is false or when the add did not raise the active selection
     * count, even though the selection was already added. The absolute quantity is used here for
     * the order amount.
     */
    public static boolean addSelection(Store store, ComboSelection comboSelection, MainSelection mainSelection, boolean applyOrder) {
        boolean ok = true;
        Boolean credit = comboSelection.getPaidCredit();
        int originalSize = comboSelection.getActiveSelectionCount();
        mainSelection.switchPricing(store, credit != null && credit);
        comboSelection.add(mainSelection);
        if (applyOrder && comboSelection.getActiveSelectionCount() > originalSize) {
            order(mainSelection, (int) Math.round((double) (mainSelection.getAbsoluteQuantity() * 100) * mainSelection.getMultiplierForCalculation()));
        } else {
            ok = false;
        }
        return ok;
    }
    
    /**
     * Requires the order to be checked out under the same remote id. Returns null when the
     * selection is not found, has no recipe, or is neither main nor side.
     */
    private static UIResponseEventMessage addRemovePreparations(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        // The lock is held for the whole lookup and update, and it is released in the finally
        // block, even when an exception is turned into an error status.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if (selection != null && selection.getRecipe() != null) {
                        // Sides are handled through their parent main selection
                        MainSelection uiMainSelection = null;
                        if (selection instanceof MainSelection) {
                            uiMainSelection = (MainSelection)selection;
                        } else if (selection instanceof SideSelection) {
                            uiMainSelection = (MainSelection)selection.getParent();
                        }
                        
                        if (uiMainSelection != null) {
                            Menu menu = (Menu)store.getMenu(selection.getMenuId());
                            // A main selection resolves to a main item and a side to a side item,
                            // both in the selection's own menu.
                            Item item = (selection instanceof MainSelection) ? menu.getMainItem(selection.getRecipe()) : menu.getSideItem(selection.getRecipe());
                            Section section = menu.getSection(item);
                            boolean charge = false;
                            // The change is first tried without charging on a clone of the main
                            // selection. Only if that succeeds is it applied, with charging, to
                            // the real selection. The clone is released in every case.
                            MainSelection mainSelectionToAudit = Manager.getOrderManager().cloneSelection(order, uiMainSelection, true); 

                            try {
                                Status status = new Status();
                                // The target is the clone itself when the remote id is the main's
                                // own; otherwise it is looked up by remote id inside the clone.
                                Selection selectionToCheck = mainSelectionToAudit.getRemoteId().equals(selectionRemoteId) ? mainSelectionToAudit : mainSelectionToAudit.getSelection(selectionRemoteId);
                                addRemovePreparations(message, store, terminal, item, section, menu, order, selectionToCheck, charge, status);
                                if (status.isSuccess()) {
                                    Selection selectionToUpdate = uiMainSelection.getRemoteId().equals(selectionRemoteId) ? uiMainSelection : uiMainSelection.getSelection(selectionRemoteId);
                                    addRemovePreparations(message, store, terminal, item, section, menu, order, selectionToUpdate, true, status);
                                    if (status.isSuccess()) {
                                        Display.displaySelection(order, uiMainSelection, false);
                                        response = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                                    }
                                } else if (status.getStatus() != null && status.getStatus() instanceof PermissionDenied) {
                                    response = Application.generateResponseMessage(message, status);
                                } else if (status.getStatus() != null && status.getStatus() instanceof MappableMap && ((MappableMap)status.getStatus()).getMap().containsKey("promptForReason")) {
                                    response = Application.generateResponseMessage(message, status);
                                } else {
                                    response = Application.generateResponseMessage(message, status.getStatus());
                                }
                                
                                if (response == null) {
                                    response = Application.generateResponseMessage(message, status);
                                }
                            } finally {
                                mainSelectionToAudit.release();
                            }
                        }
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            }
        } catch (Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Preparations on the selection that are not in the request are removed, subject to permission
     * for charged ones. Then every requested preparation is added and priced.
     */
    private static void addRemovePreparations(UIRequestEventMessage message, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, Selection s, boolean generateEvent, Status status) throws Exception {
        // Read before any preparation is changed. A null value is treated as not paid by credit
        // when pricing is switched.
        Boolean isPaidCredit = s.getPaidCredit();
        ArrayList<com.selnoto.touchscreen.Preparation> sPreperations = getPreparations(store, message);
        ArrayList <com.selnoto.touchscreen.Preparation> remove = new ArrayList();
        ArrayList <OrderActivityLog> activity = new ArrayList();
        ArrayList <ActivityEvent> activityEvents = new ArrayList();
        User user = Manager.getUser(); 
        User manager = message.getForcedByUser(store);
        for(com.selnoto.Preparation prep : s.getPreparations()) { 
            if(!sPreperations.contains(prep)) {
                remove.add((com.selnoto.touchscreen.Preparation)prep);
            }
        }
        if(!remove.isEmpty()) {
            String reason = getReason(message);
            boolean removeCommentsRequired = Boolean.parseBoolean(store.getParam("REMOVE_PREPARATION_COMMENTS"));
            for(com.selnoto.touchscreen.Preparation prep : remove) {
                Selection.PreparationCharge cpc = s.getPreparationCharge(prep);
                // Only a charge found in the backup order counts as charged. When it is null, the
                // preparation is removed without a permission check and without an activity log
                // entry.
                cpc = Manager.getOrderBackupManager().getBackupOrderPreparationCharge(cpc);
                if((cpc == null) || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, s, prep), status)) {
                    if(cpc != null && removeCommentsRequired && reason == null) {
                        Application.generatePromptForReason(status);
                        // The loop stops at the first charged preparation that lacks a required
                        // reason. Preparations already removed earlier in the loop stay removed.
                        break;
                    }
                    if(cpc != null) {
                        activity.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                                store, order.getId(), terminal.getId(), user.getId(), (manager == null ? -1L : manager.getId()),
                                OrderActivityLog.REMOVE_PREPARATION, s.getAbsoluteQuantity(), 0, s.getAbsoluteQuantity() * cpc.getCharge(), 0l, prep.getName(), reason));                    
                    }
                    s.remove(prep);
                    activityEvents.add(new ActivityEvent(ActivityEvent.REMOVE_PREP, prep, s));
                }
            }
        } 
        // Status is shared with the permission checks and the reason prompt. If either leaves it
        // unsuccessful, no preparation is added or repriced.
        if(status.isSuccess()) {
            for(com.selnoto.touchscreen.Preparation p : sPreperations) {
                // Every requested preparation is added again, including ones already on the
                // selection, so its charges and taxes are recomputed for the current item, section
                // and menu.
                s.add(p, p.getCharge(item, section, menu), p.getCharge(item, section, menu), p.getChargeCredit(item, section, menu));

                // Cash tax amounts follow the regular ones. A null amount removes the tax entry so
                // that an earlier amount does not linger.
                for(Tax tax : p.getTaxAmounts()) { 
                    Long amount = p.getTaxAmount(item, section, menu, tax);
                    if(amount != null) {
                        s.addTaxAmount(p, order.getTax(tax.getName()), amount);
                        s.addTaxAmountCash(p, order.getTax(tax.getName()), amount);
                    } else {
                        s.removeTaxAmount(p, order.getTax(tax.getName()));
                        s.removeTaxAmountCash(p, order.getTax(tax.getName()));
                    }
                }
                for(Tax tax : p.getTaxAmountsCredit()) { 
                    Long amount = p.getTaxAmountCredit(item, section, menu, tax);
                    if(amount != null) {
                        s.addTaxAmountCredit(p, order.getTax(tax.getName()), amount);
                    } else {
                        s.removeTaxAmountCredit(p, order.getTax(tax.getName()));
                    }
                }

                // Pricing is switched after each preparation's charges and taxes are set.
                s.switchPricing(store, isPaidCredit != null && isPaidCredit);
                activityEvents.add(new ActivityEvent(ActivityEvent.ADD_PREP, s.getPreparationCharge(p), s));
            }
        }
        // Selection changes apply either way. Only the activity logs and events are attached and
        // fired when generateEvent is true.
        if(generateEvent) {
            for(OrderActivityLog log : activity) {
                order.add(log);
            }
            for(ActivityEvent activityEvent : activityEvents) {
                Manager.fireActivity(activityEvent);  
            }
        }
    }    
    
    /**
     * The response stays null when the selection is missing, has no recipe, or no group contains
     * the preparation.
     */
    private static UIResponseEventMessage getSelectionPreparationGroupByPreparation(UIRequestEventMessage message, Store store, String orderRemoteId, String selectionId, String preparationId) throws Exception {
        UIResponseEventMessage response = null;
        // All order access runs under the order manager's lock. The finally block releases it on
        // every return or exception.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                // Only the order that is currently checked out may be queried, matched by remote
                // id.
                if(order.getRemoteId().equals(orderRemoteId)) {
                    Selection s = order.getSelection(selectionId, true);
                    com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(Long.parseLong(preparationId));
                    if(s != null && s.getRecipe() != null) {
                        com.selnoto.touchscreen.PreparationGroup preparationGroup = null;
                        Enumeration <PreparationGroup>e = s.getRecipe().getPreparationGroups();
                        while(e.hasMoreElements()) {
                            com.selnoto.touchscreen.PreparationGroup group = (com.selnoto.touchscreen.PreparationGroup)e.nextElement();
                            // The first recipe group containing the preparation wins.
                            if(group.contains(preparation)) {
                                preparationGroup = group;
                                break;
                            }
                        }
                        // Fall back to the store's group for this preparation when the recipe has none
                        if(preparationGroup == null) preparationGroup = store.getPreparationGroup(true, preparation);
                        if(preparationGroup != null) {
                            // The item, section and menu are passed so the UI group can be priced
                            // for this selection.
                            Item item = s.getItem(store, false, false);
                            Menu menu = (Menu)store.getMenu(item);
                            Section section = menu.getSection(item);
                            response = Application.generateResponseMessage(message, new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
                        }
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroupByPreparation."));
            }
        } catch(Exception ex) {
            // Any exception, including a non-numeric id passed to parseLong, becomes an error
            // status carrying the exception message.
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    

    private static UIResponseEventMessage getSelectionPreparationGroup(UIRequestEventMessage message, Store store, String orderRemoteId, String selectionId, String groupId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    Selection s = order.getSelection(selectionId, true);
                    // The group is looked up by id in the store, not in the selection's recipe.
                    com.selnoto.touchscreen.PreparationGroup preparationGroup = (com.selnoto.touchscreen.PreparationGroup)store.getPreparationGroup(Long.parseLong(groupId));
                    if(preparationGroup != null) {
                        Item item = s.getItem(store, false, false);
                        Menu menu = (Menu)store.getMenu(item);
                        Section section = menu.getSection(item);
                        response = Application.generateResponseMessage(message, new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroup."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    

    private static UIResponseEventMessage getSelectionComboGroup(UIRequestEventMessage message, Store store, String orderRemoteId, String selectionId, String comboGroupId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    Selection s = order.getSelection(selectionId, true);
                    ComboGroup comboGroup = (ComboGroup)store.getComboGroup(Long.parseLong(comboGroupId));
                    // A response is built only for a ComboSelection. It carries that selection's
                    // item count for the group.
                    if(comboGroup != null && s instanceof ComboSelection) {
                        response = Application.generateResponseMessage(message, new com.selnoto.touchscreen.ui.ComboGroup(store, comboGroup, ((ComboSelection)s).getComboGroupItemCount(comboGroup)));
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionComboGroup."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    
         
    private static UIResponseEventMessage addRemoveSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionId, true);
                    // Only main selections can take added or removed selections. Any other
                    // selection leaves the response null.
                    if(selection != null && selection instanceof MainSelection) {
                        MainSelection mainSelection = (MainSelection)selection;
                        Menu menu = (Menu)store.getMenu(selection.getMenuId());
                        // When there is no recipe, both mainItem and section are null.
                        MainItem mainItem = selection.getRecipe() == null ? null : menu.getMainItem(selection.getRecipe());
                        Section section = mainItem == null ? null : menu.getSection(mainItem);
                        // Try the changes on a clone first; apply them to the real selection only if that succeeds
                        MainSelection clonedSelection = Manager.getOrderManager().cloneSelection(order, mainSelection, true);
                        try {
                            Status status = new Status();
                            // This dry run on the clone passes true as the last flag, while the
                            // real run below goes through the overload that passes false.
                            boolean promptForReason = addRemoveSelections(message, store, terminal, mainItem, section, menu, order, clonedSelection, status, true);
                            if(status.isSuccess()) {
                                // The real run reuses the same status object, and its return value
                                // is not checked.
                                addRemoveSelections(message, store, terminal, mainItem, section, menu, order, mainSelection, status); 
                                // The response is built from a fresh Order view so that it
                                // reflects the changes just applied.
                                response = getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), mainSelection, null);
                            } else if(promptForReason || (status.getStatus() instanceof PermissionDenied)) {
                                response = Application.generateResponseMessage(message, status);
                            } else {
                                response = Application.generateResponseMessage(message, status.getStatus());
                            }
                        } finally {
                            // The clone is released whether the dry run succeeds, fails or throws.
                            clonedSelection.release();
                        }
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveSelections."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    

    /**
     * This overload always passes false as the last flag.
     */
    private static boolean addRemoveSelections(UIRequestEventMessage message, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, MainSelection selection, Status status) throws Exception {
        return addRemoveSelections(message, store, terminal, item, section, menu, order, selection, status, false);
    }

    private static boolean addRemoveSelections(UIRequestEventMessage message, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, MainSelection selection, Status status, boolean plainAdd) throws Exception {
        // Reconciles the combo parts or sides of the selection with the request's "selections"
        // list. Entries missing from the list are removed, and listed entries are added or have
        // their quantity changed. Returns true when a removal needed a reason that was not given
        // and a reason prompt was raised. Pricing is restored from the order's paid-credit flag on
        // both exits.
        Boolean paidCredit = order.getPaidCredit();
        User currentUser = Manager.getUser();
        User forcedByUser = message.getForcedByUser(store);
        boolean promptForReason = false;
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
        MappableMap mappable = (MappableMap) message.getMappable();
        Map<String, Object> map = mappable.getMap();
        String reason = getReason(message);
        ArrayList<com.selnoto.touchscreen.ui.Selection> uiSelections = new ArrayList<com.selnoto.touchscreen.ui.Selection>();
        ArrayList<Long> newItems = new ArrayList<Long>();
        // Maps a combo group ref id to the item ids requested for that group. Entries without a
        // ref id are recorded only in newItems.
        HashMap<Long, ArrayList<Long>> uiMainItems = new HashMap<Long, ArrayList<Long>>();
        for (Iterator it = ((ArrayList) map.get("selections")).iterator(); it.hasNext();) {
            com.selnoto.touchscreen.ui.Selection uiSelection = mappingFactory.create(com.selnoto.touchscreen.ui.Selection.class, (Map<String, Object>) it.next());
            uiSelections.add(uiSelection);
            newItems.add(uiSelection.getItem());
            if(uiSelection.getRefId() != null) {
                ArrayList<Long> items = uiMainItems.get(uiSelection.getRefId());
                if(items == null) {
                    items = new ArrayList<Long>();
                    uiMainItems.put(uiSelection.getRefId(), items);
                }
                items.add(uiSelection.getItem());
            }
        }
        // Removal authorization is asked for each removed selection
        if (selection instanceof ComboSelection) {
            ComboSelection comboSelection = (ComboSelection) selection;
            ArrayList<MainSelection> toRemove = new ArrayList<MainSelection>();
            boolean comment = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            //Remove from selection items that are not in the combo items array
            for (Iterator iter = comboSelection.getActiveSelections().iterator(); iter.hasNext();) {
                MainSelection s = (MainSelection) iter.next();
                Item i2 = s.getItem(store, false, false);
                // Parts whose ref id is -1 are never removed by this pass.
                if(s.getRefId() != -1) {
                    ArrayList<Long> items = uiMainItems.get(s.getRefId());
                    if(items == null || !items.contains(i2.getId())) {
                        toRemove.add(s);
                    }
                } 
            }
            for (Iterator iterator = toRemove.iterator(); iterator.hasNext();) {
                MainSelection selectionToRemove = (MainSelection) iterator.next();
                MainSelection backupSelection = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selectionToRemove);
                // A part counts as "added" when it has no backup entry. Only then is it removed
                // without REMOVE_ITEM authorization and without a reversal log.
                boolean added = backupSelection == null;
                if (added || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selectionToRemove), status)) {
                    if (!added && selectionToRemove.getCharge() != 0) {
                        // When reason comments are required and none came with the request, ask
                        // for one and stop this loop. Parts removed earlier in the loop stay
                        // removed, and later ones are left in place.
                        if (!comment || reason != null) {
                            // The reversed amount is the combo's absolute quantity times the
                            // part's charge. For example, combo quantity 2 and charge 150 give
                            // 300.
                            OrderActivityLog reversal = new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(),
                                currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), OrderActivityLog.REMOVE_COMBO_MAIN_SELECTION,
                                selectionToRemove.getAbsoluteQuantity(), 0, comboSelection.getAbsoluteQuantity() * selectionToRemove.getCharge(), 0,
                                selectionToRemove.getNameIncludingMultiplierAndPrefix(), reason
                            );
                            if(!plainAdd) order.add(reversal);
                        } else {
                            Application.generatePromptForReason(status);
                            promptForReason = true;
                            break;
                        }
                    }
                    comboSelection.remove(selectionToRemove);
                    if(!plainAdd) {
                        // The quantity change is sent in hundredths and scaled by the multiplier.
                        // For example, quantity 2 and multiplier 0.5 give -100. It is not sent for
                        // a plain add.
                        order(selectionToRemove, -(int) Math.round((100 * selectionToRemove.getAbsoluteQuantity()) * selectionToRemove.getMultiplierForCalculation()));
                    }
                }
            }
        } else {
            boolean comment = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
            ArrayList<MainSelection.Side> toRemove = new ArrayList<MainSelection.Side>();
            //Remove from selection items that are not in the array
            for (Iterator iter = selection.getActiveSides().iterator(); iter.hasNext();) {
                MainSelection.Side side = (MainSelection.Side) iter.next();
                Item i2 = side.getSelection().getItem(store, false, false);
                if (i2 != null && !newItems.contains(i2.getId())) {
                    toRemove.add(side);
                }
            }
            for (Iterator iterator = toRemove.iterator(); iterator.hasNext();) {
                MainSelection.Side side = (MainSelection.Side) iterator.next();
                final Selection selectionToRemove = side.getSelection();
                // As with combo parts, a side counts as "added" only when it has no backup at all.
                // A grown quantity still needs authorization.
                boolean added = ((SideSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selectionToRemove)) == null;
                if(added || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selectionToRemove), status)) {
                    // A reversal is logged only for sides that carried a charge: extras, or
                    // non-default sides with an addition price.
                    if (!added && ( side.getExtraCount() != 0 || (side.getDefaultCount() == 0 && selectionToRemove.getAdditionPrice() != 0))) {
                        if(!comment || reason != null) {
                            long sideCharge = side.getCharge();
                            OrderActivityLog reversal = new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(),
                                currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), OrderActivityLog.REMOVE_SIDE_SELECTION,
                                selectionToRemove.getAbsoluteQuantity(), 0, sideCharge * selection.getAbsoluteQuantity(), 0,
                                selectionToRemove.getNameIncludingMultiplierAndPrefix(), reason
                            );
                            if(!plainAdd) order.add(reversal);
                        } else {
                            Application.generatePromptForReason(status);
                            promptForReason = true;
                            break;
                        }
                    }
                    // q is read before the loop, so the number of remove calls is fixed at the
                    // quantity held when removal started.
                    int q = selectionToRemove.getQuantity();
                    if(!plainAdd) Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_SIDE, selectionToRemove, q));
                    for (int i1 = 0; i1 < q; i1++) {
                        selection.remove(selectionToRemove);
                    }
                }
            }
        }

        // When authorization failed or a reason is pending, nothing is added. Removals already
        // applied are kept.
        if(!status.isSuccess()) {
            order.switchPricing(store, paidCredit != null && paidCredit);
            return promptForReason;
        }
        
        for (com.selnoto.touchscreen.ui.Selection uiSelection : uiSelections) {
            if(selection instanceof ComboSelection) {
                if(uiSelection.getRefId() != null) {
                    ComboSelection comboSelection = (ComboSelection) selection;
                    ComboGroup comboGroup = (ComboGroup) store.getComboGroup(uiSelection.getRefId());
                    MainItem mainItem = (MainItem) store.getItem(uiSelection.getItem());
                    Menu mainMenu = (Menu) store.getMenu(mainItem);
                    MainSelection s = mainMenu == null ? null : (MainSelection) comboSelection.getMainSelection(mainMenu, comboGroup, mainItem);
                    final Integer quantity = uiSelection.getQuantity();
                    if(s == null) {
                        com.selnoto.touchscreen.MainSelection backupComboSelection = null;
                        final ComboSelection backupOrderSelection = (ComboSelection) Manager.getOrderBackupManager().getBackupOrderSelection(comboSelection);
                        if(backupOrderSelection != null) {
                            backupComboSelection = (com.selnoto.touchscreen.MainSelection) backupOrderSelection.getMainSelection(mainMenu, comboGroup, mainItem);
                        }
                        boolean added;
                        if(backupComboSelection != null) {
                            // A part that existed in the backup is rebuilt from the backup clone
                            // so it counts as not added. Its sides are released and stripped along
                            // with preparations and changes, so only what the request lists is
                            // rebuilt below.
                            s = Manager.getOrderManager().cloneSelection(order, backupComboSelection, true);
                            for (MainSelection.Side side : s.getSides()) {
                                side.getSelection().release();
                            }
                            s.removeAllSides();
                            s.removeAllPreparations();
                            s.removeAllChanges();
                            added = false;
                        } else {
                            s = order.newSelection(mainItem, store, mainMenu, currentUser,
                                comboSelection.getSeat(), comboSelection.getCourse(), 1);
                            added = true;
                        } 
                        // A combo part is priced at the group's addition price. The cash price
                        // equals that price, while credit has its own value.
                        s.setPrice(comboGroup.getAdditionPrice(mainItem));
                        s.setPriceCash(comboGroup.getAdditionPrice(mainItem));
                        s.setPriceCredit(comboGroup.getAdditionPriceCredit(mainItem));
                        // Taxes are cleared and rebuilt from the combo group. Tax entries whose
                        // amount is null are skipped.
                        s.removeAllTaxAmounts();
                        s.removeAllTaxAmountsCash();
                        s.removeAllTaxAmountsCredit();
                        for (Tax tax: comboGroup.getAdditionTaxAmounts(mainItem)) {
                            Long additionTaxAmount = comboGroup.getAdditionTaxAmount(mainItem, tax);
                            if(additionTaxAmount != null) {
                                s.addAdditionTaxAmount(order.getTax(tax.getName()), additionTaxAmount);
                                s.addAdditionTaxAmountCash(order.getTax(tax.getName()), additionTaxAmount);
                            }
                        }
                        for (Tax tax: comboGroup.getAdditionTaxAmountsCredit(mainItem)) {
                            Long additionTaxAmountCredit = comboGroup.getAdditionTaxAmountCredit(mainItem, tax);
                            if(additionTaxAmountCredit != null) {
                                s.addAdditionTaxAmountCredit(order.getTax(tax.getName()), additionTaxAmountCredit);
                            }
                        }                        
                        s.setRefId(comboGroup.getId());
                        // The request's quantity replaces the 1 passed to newSelection.
                        s.setQuantity(quantity);
                        if(plainAdd) {
                            comboSelection.add(s);
                        } else {
                            addSelection(store, comboSelection, s, true);
                        }
                        addPreparations(order, s, uiSelection, store, mainMenu, mainMenu.getSection(mainItem), mainItem);
                        if(uiSelection.getSelections() != null) {
                            for (com.selnoto.touchscreen.ui.Selection uiSideSelection : uiSelection.getSelections()) {
                                SideItem sideItem = (SideItem) store.getItem(uiSideSelection.getItem());
                                SideSelection sideSelection = order.newSideSelection(s, sideItem, mainMenu, currentUser);
                                s.add(sideSelection);
                                sideSelection.setQuantity(uiSideSelection.getQuantity());
                                addPreparations(order, sideSelection, uiSideSelection, store, mainMenu, section, sideItem);
                            }
                        }

                        // Required-choice checks run only while the status is still successful. An
                        // add activity is fired only for a part that is new and not a plain add.
                        if (status.isSuccess() && checkRequired(store, mainItem, mainMenu.getSection(mainItem), mainMenu, comboSelection, s, null, uiSelection, status)) {
                            if(added && !plainAdd) {
                                Manager.fireAddItemActivity(s, quantity, store, terminal, currentUser, false);
                            }
                        }
                    } else {
                        if(s.getQuantity() > quantity) {
                            final MainSelection backupOrderSelection = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(s);
                            // Reducing a part needs authorization only when it goes below the
                            // quantity the backup held.
                            boolean added = backupOrderSelection == null || backupOrderSelection.getQuantity() <= quantity;
                            boolean comment = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
                            if (added || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, s), status)) {
                                if (!added && s.getCharge() != 0) {
                                    if(!comment || reason != null) {
                                        // The removed charge is a proportional share of the
                                        // charge, using integer division. For example, going from
                                        // 3 to 1 with charge 300 gives (3-1)*300/3 = 200. With
                                        // combo quantity 2, the log goes from 600 to 600 - 2*200 =
                                        // 200.
                                        long removedCharge = (s.getQuantity() - quantity) * s.getCharge() / s.getQuantity();
                                        long itemCharge = comboSelection.getAbsoluteQuantity() * s.getCharge();
                                        OrderActivityLog reversal = new OrderActivityLog(
                                            StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(),
                                            currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), OrderActivityLog.REMOVE_COMBO_MAIN_SELECTION,
                                            s.getAbsoluteQuantity(), comboSelection.getAbsoluteQuantity() * quantity, itemCharge,
                                            itemCharge - comboSelection.getAbsoluteQuantity() * removedCharge,
                                            s.getNameIncludingMultiplierAndPrefix(), reason
                                        );
                                        if(!plainAdd) order.add(reversal);
                                    } else {
                                        Application.generatePromptForReason(status);
                                        promptForReason = true;
                                        break;
                                    }
                                }
                            }
                        } 
                        if(s.getQuantity() != quantity) {
                            if(!plainAdd) {
                                // This quantity delta is multiplied by the combo quantity. For
                                // example, going from 1 to 3 with combo quantity 2 and multiplier
                                // 1 sends 400.
                                order(s, (int) Math.round((100 * (quantity - s.getQuantity()) * comboSelection.getQuantity()) * s.getMultiplierForCalculation()));
                            }
                            s.setQuantity(quantity);
                            Display.displaySelection(order, s, false);
                        }
                    } 
                } 
            } else {
                final SideItem sideItem = (SideItem) store.getItem(uiSelection.getItem());
                // With grouped side buttons, an existing side has its quantity changed in place.
                // Otherwise every request entry adds a new side selection.
                if (menu.isGroupSideButtons() && selection.contains(sideItem)) {
                    MainSelection.Side side = selection.getSide(sideItem);
                    if(side != null) {
                        Selection s = side.getSelection();
                        if(s.getQuantity() > uiSelection.getQuantity()) {
                            final SideSelection backupSelection = ((SideSelection) Manager.getOrderBackupManager().getBackupOrderSelection(s));
                            // The comparison uses <= against the requested quantity. For example,
                            // with backup 2, current 4 and requested 3, only unsaved units are
                            // dropped, so no authorization is needed.
                            boolean added = backupSelection == null || backupSelection.getQuantity() <= uiSelection.getQuantity();
                            boolean comment = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
                            if (added || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, s), status)) {
                                if (!added && ( side.getExtraCount() != 0 || (side.getDefaultCount() == 0 && s.getAdditionPrice() != 0))) {
                                    if (!comment || reason != null) {
                                        // The charge is reduced proportionally, as for combo
                                        // parts. For example, going from 4 to 1 with a side charge
                                        // of 100 removes 75.
                                        long removedCharge = (s.getQuantity() - uiSelection.getQuantity()) * side.getCharge() / s.getQuantity();
                                        long sideCharge = selection.getAbsoluteQuantity() * side.getCharge();
                                        OrderActivityLog reversal = new OrderActivityLog(
                                            StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(),
                                            currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), OrderActivityLog.REMOVE_SIDE_SELECTION,
                                            s.getAbsoluteQuantity(), selection.getAbsoluteQuantity() * uiSelection.getQuantity(), sideCharge,
                                            sideCharge - selection.getAbsoluteQuantity() * removedCharge,
                                            s.getNameIncludingMultiplierAndPrefix(), reason
                                        );
                                        if(!plainAdd) order.add(reversal);
                                    } else {
                                        Application.generatePromptForReason(status);
                                        promptForReason = true;
                                        break;
                                    }
                                }
                                // The delta is negative here. For example, going from 4 to 3 fires
                                // -1. The quantity changes only when the removal was allowed.
                                if(!plainAdd) Manager.fireAddItemActivity(s, uiSelection.getQuantity() - s.getQuantity(), store, terminal, currentUser, false);
                                s.setQuantity(uiSelection.getQuantity());
                            }
                        } else if(s.getQuantity() != uiSelection.getQuantity()) {
                            if(!plainAdd) Manager.fireAddItemActivity(s, uiSelection.getQuantity() - s.getQuantity(), store, terminal, currentUser, false);
                            s.setQuantity(uiSelection.getQuantity());
                        }
                    }
                    // The whole main selection is redisplayed, even when no matching side was
                    // found.
                    Display.displaySelection(order, selection, false);
                } else {        
                    SideSelection sideSelection;
                    selection.add(sideSelection = order.newSideSelection(selection, sideItem, menu, currentUser));
                    sideSelection.setQuantity(uiSelection.getQuantity());
                    addPreparations(order, sideSelection, uiSelection, store, menu, section, sideItem);
                    // The new side stays added even if the required-choice check fails. Only the
                    // add activity depends on that check.
                    if (checkRequired(store, sideItem, section, menu, selection, sideSelection, null, uiSelection, status) && !plainAdd) {
                        Manager.fireAddItemActivity(sideSelection, uiSelection.getQuantity(), store, terminal, currentUser, false);
                    }
                }
            }
            // Any error stops processing of the remaining request entries. Pricing is still
            // restored below.
            if(status.isError()) {
                break;
            }
        }
        order.switchPricing(store, paidCredit != null && paidCredit);
        return promptForReason;
    }

    /**
     * Sets a new price on the selection, or on every member of its selection group. Wine and beer
     * dispense selections store it as a set charge, and all other selections as a price. Each
     * changed member gets a type 6 log entry and an activity event.
     */
    private static void handleItemPrice(Store store, Terminal terminal, User currentUser, User forcedByUser, CustomerOrder order, MainSelection selection, long amount, Long cash, Long credit) {
        if((selection instanceof WineEmotionSelection) || (selection instanceof EBeerSelection)){
            // Cash and credit are compared in both directions because equals alone misses the case
            // where one side is null and the other is not.
            if(selection.getSetCharge() == null || selection.getSetCharge().longValue() != amount
                    || (selection.getSetChargeCash() != null && !selection.getSetChargeCash().equals(cash))
                    || (cash != null && !cash.equals(selection.getSetChargeCash()))
                    || (selection.getSetChargeCredit() != null && !selection.getSetChargeCredit().equals(credit))
                    || (credit != null && !credit.equals(selection.getSetChargeCredit()))) {

                if(selection.hasSelectionGroupRemoteId()) {
                    Enumeration<MainSelection> e = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                    while (e.hasMoreElements()) {
                        MainSelection selection1 = e.nextElement();
                        long oldAmount = selection1.getSetCharge() == null ? 0 : selection1.getSetCharge();
                        selection1.setSetCharge(amount);
                        // A missing cash amount falls back to the main amount. Credit is stored as
                        // given, including null.
                        selection1.setSetChargeCash(cash == null ? amount : cash.longValue());
                        selection1.setSetChargeCredit(credit);
                        OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                                store, order.getId(), terminal.getId(),
                                currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), OrderActivityLog.PRICE_CHANGE,
                                selection1.getQuantity(), selection1.getQuantity(), oldAmount,
                                selection1.getSetCharge().longValue(), selection1.getNameIncludingMultiplierAndPrefix(), "");
                        order.add(log);
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection1, currentUser));
                    }
                } else {
                    long oldAmount = selection.getSetCharge() == null ? 0 : selection.getSetCharge();
                    selection.setSetCharge(amount);
                    selection.setSetChargeCash(cash != null ? cash.longValue() : amount);
                    selection.setSetChargeCredit(credit);
                    OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                            store, order.getId(), terminal.getId(),
                            currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), OrderActivityLog.PRICE_CHANGE,
                            selection.getQuantity(), selection.getQuantity(), oldAmount,
                            selection.getSetCharge().longValue(), selection.getNameIncludingMultiplierAndPrefix(), "");

                    order.add(log);
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, currentUser));
                }
            }
        } else {
            if(selection.getPrice() != amount
                 || (selection.getPriceCash() != null && !selection.getPriceCash().equals(cash))
                 || (cash != null && !cash.equals(selection.getPriceCash()))
                 || (selection.getPriceCredit() != null && !selection.getPriceCredit().equals(credit))
                 || (credit != null && !credit.equals(selection.getPriceCredit()))) {

                if(selection.hasSelectionGroupRemoteId()) {
                    Enumeration<MainSelection> e = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                    while(e.hasMoreElements()) {
                        MainSelection selection1 = e.nextElement();
                        // The charge is captured before the price changes, so the log records both
                        // the old and the new charge.
                        long charge = selection1.getCharge();
                        selection1.setPrice(amount);
                        selection1.setPriceCash(cash == null ? amount : cash.longValue());
                        selection1.setPriceCredit(credit);
                        OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                                store, order.getId(), terminal.getId(),
                                currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), OrderActivityLog.PRICE_CHANGE,
                                selection1.getQuantity(), selection1.getQuantity(), charge,
                                selection1.getCharge(), selection1.getNameIncludingMultiplierAndPrefix(), "");
                        order.add(log);
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection1, currentUser));
                    }
                } else {
                    long charge = selection.getCharge();
                    selection.setPrice(amount);
                    selection.setPriceCash(cash != null ? cash.longValue() : amount);
                    selection.setPriceCredit(credit);
                    OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                            store, order.getId(), terminal.getId(),
                            currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), OrderActivityLog.PRICE_CHANGE,
                            selection.getQuantity(), selection.getQuantity(), charge,
                            selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), "");
                    order.add(log);
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, currentUser));
                }
            }
        }
        // The selection is redisplayed even when the price did not change.
        Display.displaySelection(order, selection, false);
    }
    
    /**
     * Applies the weight to the selection, or to every member of its selection group. Only the
     * passed selection is redisplayed.
     */
    private static void handleWeight(Store store, Terminal terminal, User currentUser, User forcedByUser, CustomerOrder order, MainSelection selection, int weight, boolean manual) {
        if(selection.hasSelectionGroupRemoteId()) {
            Enumeration<MainSelection> e = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
            while (e.hasMoreElements()) {
                ((com.selnoto.touchscreen.MainSelection) e.nextElement()).setWeight(store, currentUser, weight, manual);
            }
        } else {
            ((com.selnoto.touchscreen.MainSelection) selection).setWeight(store, currentUser, weight, manual);
        }
        Display.displaySelection(order, selection, false);
    }

    private static MainSelection duplicateSelection(UIRequestEventMessage uiRequestEventMessage, Store store, MainSelection selection, Status status) throws Exception {
        MainSelection newSelection = null;
        // The order lock is held across the permission checks, the clone and the add, so the
        // current order cannot change in between. The method returns null if there is no current
        // order, the duplicate is refused, or the add fails.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            int quantity = selection.getQuantity();
            if (order != null) {
                int qty = allowDuplicate(uiRequestEventMessage, store, selection, quantity, status);
                if (qty > 0) {
                    Rule rule = order.getSelectionChargeRule(selection);
                    newSelection = Manager.getOrderManager().cloneSelection(order, selection, false);
                    newSelection.setReferenceNumber("");
                    newSelection.setQuantity(qty);
                    // The charge rule of the source selection is attached to the clone before it
                    // is added.
                    if (rule != null) {
                        order.add(rule, newSelection);
                    }
                    if (!addSelection(store, order, newSelection, true, true, status)) {
                        // A clone that could not be added is released and not returned.
                        newSelection.release();
                        newSelection = null;
                    }
                }
            }
        } finally {    
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return newSelection;
    }
    
    private static Status changeMultiplierSelections(UIRequestEventMessage uiRequestEventMessage, Store store, Vector<MainSelection> selections, int multiplier) throws Exception {
        Status status = new Status();
        boolean auth = true;
        // The loop stops at the first selection whose multiplier goes down and which has a backup
        // copy. Only that case needs REMOVE_ITEM permission below.
        for (Enumeration<MainSelection> e = selections.elements(); e.hasMoreElements() && auth;) {
            MainSelection selection = e.nextElement();
            if (selection.getMultiplier() > multiplier) {
                MainSelection backupSelection = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                auth = backupSelection == null;
            }
        }
        // The auth params come from the first selection. They are built only when auth is false,
        // which needs at least one selection, so an empty vector never reaches firstElement.
        if (auth || uiRequestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(Manager.getOrderManager().getOrder(), selections.firstElement()), status)) {
            for (Enumeration<MainSelection> e = selections.elements(); e.hasMoreElements();) {
                MainSelection selection = e.nextElement();
                // The selection's contribution is taken out at the old multiplier and put back at
                // the new one, in hundredths of a unit. For example, quantity 2 at a multiplier
                // for calculation of 0.5 removes round(100*2*0.5) = 100; at 1.0 it then adds 200.
                order(selection, -(int)Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation()));
                // A requested multiplier of -1 is stored as 10000. Any other value is stored as
                // given.
                selection.setMultiplier(multiplier == -1 ? 10000 : multiplier);
                order(selection, (int)Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation()));
                Display.displaySelectionLock(selection, false);
            }
        }
        return status;
    }

    private static int allowDuplicate(UIRequestEventMessage uiRequestEventMessage, Store store, MainSelection selection, int qty, Status status) throws Exception {
        boolean ok = true;
        ResourceBundle res = Selnoto.getResourceBundle();
        //
        // Validate Menu
        //
        Menu menu = (Menu)store.getMenu(selection.getMenuId());
        User user = Manager.getUser();
        // SacoaSelection items skip the menu check. All other items need a menu that exists, is
        // enabled and is valid.
        if (!(selection instanceof SacoaSelection) && (menu == null || menu.isDisabled() || !menu.isValid())) {
            status.setError(true);
            status.setMessage(res.getString("ITEM_MENU_INVALID"));
            ok = false;
        }
        //
        // Validate Comp
        //
        if (ok && selection.isComplimentary()) {
            // A complimentary id of -1 counts as no comp, so it fails as invalid.
            Comp comp = selection.getComplimentaryId() == -1 ? null : (Comp)store.getComp(selection.getComplimentaryId());
            if (comp == null || !comp.isValid()) {
                status.setError(true);
                status.setMessage(res.getString("COMP_INVALID"));
                ok = false;
            } else {
                if (comp.needsPermission()) {
                    if (!uiRequestEventMessage.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams((CustomerOrder)selection.getOrder(), selection, comp), status)) {
                        ok = false;
                    }
                }
            }
        }
        //
        // Validate User Max Comp
        //
        if (ok) {
            // A throwaway Status is used here so that a silent denial does not put an error on the
            // caller's status.
            boolean allowExceedUserMaxCompAuth = uiRequestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());
            if (allowExceedUserMaxCompAuth) {
                return qty;
            }
            long userMaxComp = user.getMaxComp();
            // The comp for the duplicated quantity scales the selection's comp in proportion,
            // using integer division. For example, a comp of 800 on quantity 4, duplicated with
            // qty 2, gives 400.
            long amount = userMaxComp == -1 ? -1 : qty * selection.getComplimentaryAmount() / selection.getQuantity();
            long totalComp = -1;
            if (userMaxComp != -1 && amount > 0) {
                totalComp = userMaxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(user, (CustomerOrder) Manager.getOrderManager().getOrder());
                if (amount + totalComp <= userMaxComp) {
                    ok = true;
                } else {
                    if (allowExceedUserMaxCompAuth) {
                        return qty;
                    } 
                    String params[] = new String[1];
                    params[0] = Formatter.formatAmount(userMaxComp);
                    // The limit message is set before asking for EXCEED_USER_MAX_COMP, so a denial
                    // comes back carrying it.
                    status.setError(true);
                    status.setMessage(res.getString("USER_MAX_COMP_OF_X_REACHED", params));
                    if (uiRequestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                        return qty;
                    }
                    ok = false;
                    long newAmount = userMaxComp - totalComp;
                    if (newAmount > 0) {
                        // Only as many units as fit in the remaining allowance are granted. The
                        // per-unit comp is divided down first. For example, max 1000, total 700
                        // and per-unit 800/4 = 200 give 300/200 = 1. A result of 0 means the
                        // caller adds nothing.
                        int newQty = (int) (newAmount / (selection.getComplimentaryAmount() / selection.getQuantity()));
                        return newQty;
                    }
                }
            }                
        }
        // Any failed check yields 0. The caller treats anything not above 0 as "do not duplicate".
        return ok ? qty : 0;
    }

    private static UIResponseEventMessage updateOrder(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, String remoteOrderId) {
        try {
            UIResponseEventMessage uiResponseEventMessage = null;
            
            if (uiRequestEventMessage.getMappable() instanceof UpdateOrder) {
                UpdateOrder updateOrder = (UpdateOrder) uiRequestEventMessage.getMappable();
                Manager.getOrderManager().getOrderLock().lock();
                try {
                    CustomerOrder order = Manager.getOrderManager().getOrder();
                    if (order != null) {
                        // Only the order that is already checked out may be updated. A different
                        // remote id is refused rather than swapping orders.
                        if (order.getRemoteId().equals(remoteOrderId)) {
                            Status status = new Status();
                            updateOrder(uiRequestEventMessage,store, terminal, order, updateOrder, status);
                            if (status.isSuccess()) {
                                Order rOrder = new Order(store, order, Manager.getOrderBackupManager());
                                // Seats are prompted only for orders that are not quick sales and
                                // have no seats yet. Each type has its own store parameter. Type
                                // -3 also needs seats not to be calculated.
                                boolean autoPromptSeats = !order.isQuickSale() && order.getSeats() <= 0;
                                if (autoPromptSeats && order.getType() == CustomerOrder.TYPE_TAKE_OUT && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) {
                                    rOrder.setPromptForSeats(true);
                                } else if (autoPromptSeats && order.getType() == CustomerOrder.TYPE_DELIVERY && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))) {
                                    rOrder.setPromptForSeats(true);
                                } else if (autoPromptSeats && order.getType() == CustomerOrder.TYPE_DINE_IN && (!Configuration.calculateSeats(store) && (Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT"))))) { 
                                    rOrder.setPromptForSeats(true);
                                }
                                uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, rOrder);
                            } else {
                                uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, status);
                            }
                        } else {
                            uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                        }
                    } else {
                        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                        // The per-id write lock nests inside the order lock and is released first.
                        // The order is checked out only for the length of this update, whether it
                        // succeeds or not.
                        orderSafe.lockWriteLock(remoteOrderId);
                        try {
                            order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteOrderId);
                            if (order != null) {
                                // The instance returned by setOrder is the one used from here on.
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(order);
                                Status status = new Status();
                                updateOrder(uiRequestEventMessage,store, terminal, order, updateOrder, status);
                                if (status.isSuccess()) {
                                    Manager.runPrinterManager();
                                    // writeOrder returns the order to report. The current order is
                                    // cleared afterwards, so the terminal is not left holding it.
                                    order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
                                    Manager.getOrderBackupManager().setOrder(null);
                                    Manager.getOrderManager().setOrder(null);
                                    uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                } else {
                                    uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, status);
                                }
                            } else {
                                uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, "Order not found."));
                            }
                        } catch (Exception error) {
                            uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, error.getMessage()));
                        } finally {
                            Manager.getOrderBackupManager().setOrder(null);
                            Manager.getOrderManager().setOrder(null);
                            orderSafe.unlockWriteLock(remoteOrderId);
                        }
                    }
                } catch (Exception error) {
                    uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, error.getMessage()));
                } finally {
                    Manager.getOrderManager().getOrderLock().unlock();
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
            return uiResponseEventMessage;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void updateOrder(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, CustomerOrder order, UpdateOrder updateOrder, Status status) throws Exception {
        // Each field is applied only when present, and absent fields keep their current values.
        if (updateOrder.getName() != null) {
            if (!updateOrder.getName().equals(order.getName())) {
                // An order with no name can be named freely. Changing an existing name needs
                // RENAME_ORDER, and a denial leaves the name unchanged.
                if (order.getName() == null || order.getName().isEmpty() || uiRequestEventMessage.isGranted(store, store, "RENAME_ORDER", AuthRequest.getAuthParams(order), status)) {
                    order.setName(updateOrder.getName());
                }
            }
        }
        if (updateOrder.getServer() != null) {
            if (order.getServer() == null || order.getServer().getId() != updateOrder.getServer()) {
                User user = Manager.getUser();
                User serverUser = uiRequestEventMessage.getForcedByUser(store);
                User newServerUser = store.getUser(updateOrder.getServer());
                // The log entry is built before setServer, so it records the previous server's
                // name next to the new one.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), serverUser == null ? -1 : serverUser.getId(), OrderActivityLog.TRANSFER_ORDER, 0, 0, order.getTotal(), order.getTotal(), newServerUser.getName(),order.getServer() == null ? null : order.getServer().getName()));
                order.setServer(newServerUser);
                Manager.fireActivity(new ActivityEvent(ActivityEvent.TRANSFER_ORDER, order, order.getServer()));
            }
        }
        if (updateOrder.getDriver() != null) {
            if (order.getDriver() == null || order.getDriver().getId() != updateOrder.getDriver()) {
                order.setDriver(store.getUser(updateOrder.getDriver()));
                order.setDriverAssignedDate(new Date());
                AlertManager.sendAssignedDriver(store, order);
                Manager.fireActivity(new ActivityEvent(ActivityEvent.ASSIGN_DRIVER, order, order.getDriver()));
            }
        }
        // This runs after the driver assignment above, so a request carrying both a driver and a
        // reset ends with no driver.
        if (updateOrder.isResetDriver()){
            order.setDriver(null);
            order.setDriverAssignedDate(null);
            AlertManager.sendAssignedDriver(store, order);
            Manager.fireActivity(new ActivityEvent(ActivityEvent.DEASSIGN_DRIVER, order, null));
        }
        if (updateOrder.getType() != null) {
            // Default rules are removed before the type change and reapplied after it, so they
            // match the new type. The area change below follows the same pattern.
            RuleManager.removeDefaults(store);
            // A quick sale moving to type -3 stops being a quick sale only when the table layout
            // module is on and the store has an area layout.
            if (order.isQuickSale() && order.getType() != CustomerOrder.TYPE_DINE_IN && updateOrder.getType() == CustomerOrder.TYPE_DINE_IN && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {
                order.setQuickSale(false);
            }
            order.setType(updateOrder.getType());
            if (order.getType() == CustomerOrder.TYPE_DELIVERY || order.getType() == CustomerOrder.TYPE_CATERING) {
                // An explicit delivery charge takes precedence over the store's DELIVERY_CHARGE.
                // With neither present, or a store value of 0, no charge is added.
                if (updateOrder.getDeliveryCharge() != null || (store.getParam("DELIVERY_CHARGE") != null && Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0)) {
                    CustomerOrder.addDeliveryCharge(store, Manager.getUser(), 
                            updateOrder.getDeliveryCharge() == null ? Long.parseLong(store.getParam("DELIVERY_CHARGE")) : updateOrder.getDeliveryCharge(),
                            updateOrder.getDeliveryZone());
                }
            } else {
                order.removeDeliveryCharge();
            }
            // Location is cleared for types other than -3. A location sent in the same request is
            // still applied below, because that step runs later.
            if (order.getType() != CustomerOrder.TYPE_DINE_IN) {
                order.setAreaLocation(null);
                order.setFloatingLocationX(null);
                order.setFloatingLocationY(null);
            }
            RuleManager.applyDefaults(store);
        }
        if (updateOrder.getSeats() != null) {
            order.setSeats(updateOrder.getSeats());            
        }
        if (updateOrder.getPhoneNumber() != null) {
            order.setPhoneNumber(updateOrder.getPhoneNumber());            
        }
        if (updateOrder.getAddress() != null) {
            order.setAddress(updateOrder.getAddress());            
        }
        if (updateOrder.getCity() != null) {
            order.setCity(updateOrder.getCity());            
        }
        if (updateOrder.getState() != null) {
            order.setState(updateOrder.getState());            
        }
        if (updateOrder.getPostalCode() != null) {
            order.setPostalCode(updateOrder.getPostalCode());            
        }
        if (updateOrder.getGratuityPercentage() != null) {
            order.setGratuityPercentage(updateOrder.getGratuityPercentage());
        }
        if (updateOrder.getGratuityMinSeats() != null) {
            order.setGratuityMinSeats(updateOrder.getGratuityMinSeats());
        }
        if (updateOrder.getGratuityAmount() != null) {
            order.setGratuityAmount(updateOrder.getGratuityAmount());
        }
        if (updateOrder.getGratuityMinAmount() != null) {
            order.setGratuityMinAmount(updateOrder.getGratuityMinAmount());
        }
        if (updateOrder.getArea() != null) {
            RuleManager.removeDefaults(store);
            order.setArea(store.getArea(updateOrder.getArea()));
            RuleManager.applyDefaults(store);
        }
        if (updateOrder.getAreaLocation() != null) {
            AreaLocation areaLocation = store.getAreaLocation(updateOrder.getAreaLocation());
            order.setAreaLocation(areaLocation);
            // If the order was named after its table and has a customer, it takes the customer's
            // name instead.
            if (order.getCustomer() != null && order.getName() != null && order.getName().equals(areaLocation.getName())) {
                order.setName((Customer) order.getCustomer(), order.getCustomer().getName());
            }
        }
        if (updateOrder.getFloatingLocationX() != null) {
            order.setFloatingLocationX(updateOrder.getFloatingLocationX());            
        }
        if (updateOrder.getFloatingLocationY() != null) {
            order.setFloatingLocationY(updateOrder.getFloatingLocationY());            
        }
        // The reset runs before a new customer is applied, so a request carrying both ends with
        // the new customer.
        if (updateOrder.isResetCustomer() && order.getCustomer() != null) {
            order.setName(null, order.getCustomer().getName()); 
            order.setCustomer(null); 
        }
        if (updateOrder.getCustomer() != null) {
            Customer customer = new Customer(updateOrder.getCustomer().getId());
            Manager.getOrderManager().copyCustomerProperties(customer, updateOrder.getCustomer());
            order.setName(customer, order.getCustomer() == null ? null : order.getCustomer().getName());
            order.setCustomer(customer);
        }
        if (updateOrder.isUpdateRequested()) {
            // Requested times apply only to orders not held by the order manager, to future
            // orders, or to orders that already have a requested date.
            if (!Manager.getOrderManager().contains(order) || order.isFutureOrder() || order.getRequestedDate() != null) {
                if (updateOrder.getRequested() != null) {
                    Date now = new Date();
                    // A requested time that is not in the future is ignored without an error.
                    if (updateOrder.getRequested().getTime()  > now.getTime()) {
                        if (DateUtils.isSameDay(store.getTimeZone(), now, updateOrder.getRequested())) {
                            order.processFutureOrder(store, updateOrder.getRequested(), CustomerOrder.getHoldUntil(store, updateOrder.getRequested()));
                        } else {
                            if (order.getCustomer() != null) {
                                if (!order.isFutureOrder()) {
                                    long time = updateOrder.getRequested().getTime();
                                    // The remote id is "F" plus the requested milliseconds, bumped
                                    // by 1 until unused. If "F"+t is taken, "F"+(t+1) is tried
                                    // next.
                                    while (Manager.getOrderManager().contains("F" + time)) {
                                        ++time;
                                    }
                                    order.setRemoteId("F" + time);
                                    Manager.getOrderManager().setOrder(order, false);
                                }
                                if (order.getRequestedDate() == null) {
                                    order.makeFutureOrder(store, updateOrder.getRequested());
                                }
                            } else {
                                // Orders for another day need a customer. Without one, only the
                                // error is set and the order is left as it was.
                                status.setError(true);
                                status.setMessage(Selnoto.getResourceBundle().getString("FUTURE_ORDER_ASSOCIATE_CUSTOMER"));
                            }
                        }
                    }
                } else {
                    // With no requested time given, the order is processed with a hold time of
                    // now.
                    order.processFutureOrder(store, updateOrder.getRequested(), new Date());
                }
            }
        }
    }

    /**
     * Adds a store discount to the current order. The order must exist and its remote id must
     * match currentRemoteId. Each check that fails sets the response and clears success, so later
     * steps are skipped. All work on the order happens under the order manager's lock.
     */
    private static UIResponseEventMessage addOrderDiscount(UIRequestEventMessage message, Store store, Terminal terminal, String currentRemoteId, String discountId) throws Exception {
        UIResponseEventMessage response = null;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();

        User user = Manager.getUser();
        Discount discount = (Discount)store.getDiscount(Long.parseLong(discountId));
    
        
        User forcedByUser = message.getForcedByUser(store);
        // The authorizing user is fixed here, before the lock is taken. It is the forcing user
        // when there is one, else the current user.
        User disc_auth_by = forcedByUser != null ? forcedByUser : Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        
        try {
            
            boolean success = true;
            CustomerOrder order = Manager.getOrderManager().getOrder();
            
            if(order != null) {                
                if(order.getRemoteId().equals(currentRemoteId)) {
                    Status status = new Status();
                    String overrideAmountStr = getAmount(message);
                    
                    long max_discount_allowed = order.getMaxDiscountAllowed(store, true);
                    long max_discountable = order.getMaxDiscountAllowed(store, false);
                    
                    // A discount whose configured amount is zero or less needs an override amount
                    // above zero. Without one, the client is prompted for an amount. A non-numeric
                    // override throws here, and the finally block still releases the lock.
                    if ((discount.getAmount() <= 0) && ((overrideAmountStr == null) || (Long.parseLong(overrideAmountStr) <= 0))) {
                        success = false;
                        response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForAmount", true));
                    
                    } else if(message.isGranted(store, discount.getRolesVector(), status)) {
                        // Falls back to the current user so the getMaxComp call below has a user
                        // to read.
                        if(forcedByUser == null) {
                            forcedByUser = user;
                        }
                        
                        // max_discountable comes from getMaxDiscountAllowed with false, and the
                        // hard ceiling from the same call with true. An amount between the two
                        // needs OVERRIDE_NON_DISCOUNTABLE. An amount above the ceiling is always
                        // refused.
                        if (discount.getAmount() > max_discountable){
                            if (discount.getAmount() > max_discount_allowed){
                                Status status_max_discount_allowed = new Status(true, 0, resourceBundle.getString("MAX_DISCOUNT_OF_X_EXCEEDED", new String[]{Formatter.formatAmount(max_discount_allowed)}));
                                response = Application.generateResponseMessage(message, status_max_discount_allowed);
                                success = false;
                            } else {
                                if (message.isGranted(store, "OVERRIDE_NON_DISCOUNTABLE", status) == false){
                                    Status status_max_discountable = new Status(true, 0, resourceBundle.getString("MAX_DISCOUNT_OF_X_EXCEEDED", new String[]{Formatter.formatAmount(max_discountable)}));
                                    response = Application.generateResponseMessage(message, status_max_discountable);
                                    success = false;
                                }
                            }
                        }
                        
                        if (success){
                            long maxComp = (long)forcedByUser.getMaxComp();
                            // A maxComp of -1 means the user has no comp limit, so the running
                            // comp and discount total is not computed.
                            long compTotal = maxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(forcedByUser, Manager.getOrderManager().getOrder());

                            // Going over the user's comp limit is allowed if forcedByUser holds
                            // EXCEED_USER_MAX_COMP, or if the request grants it. For example, a
                            // limit of 1000, an existing total of 800 and a discount of 300 make
                            // 1100, which needs that grant.
                            if (maxComp != -1 && (compTotal + discount.getAmount() > maxComp)){
                                if (forcedByUser.isGranted("EXCEED_USER_MAX_COMP") == false) {
                                    Status status_max_discount_allowed = new Status(true, 0, resourceBundle.getString("USER_MAX_COMP_OF_X_REACHED", new String[]{Formatter.formatAmount(maxComp)}));
                                    if(message.isGranted(store, "EXCEED_USER_MAX_COMP", status)==false){
                                        response = Application.generateResponseMessage(message, status_max_discount_allowed);
                                        success = false;
                                    }
                                }
                            }
                        }
                        
                        if (success) {
                            boolean discComments = Boolean.parseBoolean(store.getParam("DISCOUNT_COMMENTS"));
                            boolean enforceComments = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                            // With discComments set, prompt for comments when none were given,
                            // or, with enforceComments also set, when the given ones are empty
                            String comments = getComment(message);
                            // Comments are checked only when DISCOUNT_COMMENTS is true.
                            // ENFORCE_COMMENTS additionally rejects an empty string.
                            if ((discComments) && ((comments == null) || ((enforceComments)&&(comments.isEmpty())))) {
                                success = false;
                                response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForComments", true));
                            }
                            
                            if (success) {
                                // A value of -1 means the discount costs no loyalty points. Any
                                // other value needs a customer on the order, and without one the
                                // client is prompted for a customer.
                                if (discount.getLoyaltyPointsNeeded() != -1) {
                                    Customer customer = (Customer)order.getCustomer();
                                    if (customer != null) {
                                        // A new order is written first so it has an id for the
                                        // redemption request. If it is still new after the write,
                                        // the redemption is not attempted and a server
                                        // communication error is returned.
                                        if (order.isNew()) {
                                            Manager.runPrinterManager();
                                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), true, true, true));                            
                                            Manager.getOrderBackupManager().setOrder(order);
                                        }                            

                                        if (!order.isNew()) {
                                            com.selnoto.rest.internal.CustomerRest.RedeemPointsData pointsData = new com.selnoto.rest.internal.CustomerRest.RedeemPointsData();
                                            pointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                                            pointsData.setUser(Manager.getUser().getId());
                                            pointsData.setOrder(order.getId());
                                            pointsData.setOrderName(order.getName());
                                            pointsData.setDate(new Date());                        
                                            pointsData.setPoints(discount.getLoyaltyPointsNeeded());
                                            pointsData.setName(discount.getName());
                                            pointsData.setDescription("");
                                            pointsData.setForce(false);

                                            // Points are redeemed on the server before the
                                            // discount is added to the order.
                                            status = redeem(message, store, terminal, customer, pointsData);
                                            if(status.isError()) {
                                                success = false;
                                                response = Application.generateResponseMessage(message, status);
                                            }
                                        } else {
                                            success = false;
                                            response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("SERVER_COMM_ERROR")));
                                        }

                                    } else {
                                        success = false;

                                        new MappingFactoryAdapter(store, store, store);
                                        response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForCustomer", true));
                                    }
                                }

                                if (success) {
                                    CustomerOrderDiscount disc = Manager.getOrderManager().newDiscount(order);
                                    disc.setName(discount.getName());
                                    disc.setDescription(comments);
                                    // A positive configured amount wins over any override.
                                    // Otherwise the override is used, and the check above
                                    // guarantees it is above zero.
                                    if (discount.getAmount() > 0) {
                                        disc.setAmount(discount.getAmount());
                                    } else {
                                        disc.setAmount(Long.parseLong(overrideAmountStr));
                                    }
                                    disc.setLoyaltyPointsNeeded(discount.getLoyaltyPointsNeeded());
                                    disc.setDiscBy(user);
                                    disc.setAuthBy(disc_auth_by);
                                    addDiscount(message, store, order, disc, true, status);

                                    // The written order returned by setOrder replaces the local
                                    // reference. The backup manager is then given that same
                                    // instance.
                                    Manager.runPrinterManager();
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                                    Manager.getOrderBackupManager().setOrder(order);

                                    // status is the same object passed through the grant checks
                                    // and any redemption above. The order has already been written
                                    // at this point, whatever the status says.
                                    if (status.isSuccess()) {
                                        Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                                    } else {
                                        response = Application.generateResponseMessage(message, status);
                                        success = false;
                                    }
                                }

                                if( success ) {
                                    response = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                                }
                            }
                        }
                    } else {
                        response = Application.generateResponseMessage(message, status);
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addOrderDiscount."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return response;
    }

    /**
     * Sends a loyalty point redemption for the customer to the server. The store id and device
     * UDID are used as basic auth credentials. Without REDEEM_LOYALTY_POINTS, the status filled in
     * by the grant check is returned and nothing is sent.
     */
    private static Status redeem(UIRequestEventMessage message, Store store, Terminal terminal, Customer customer, com.selnoto.rest.internal.CustomerRest.RedeemPointsData pointsData) throws Exception {
        Status status = new Status();
        
        if(message.isGranted(store, "REDEEM_LOYALTY_POINTS", status)) {
            new MappingFactoryAdapter(store, store, store);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectionTimeout = Configuration.getSocketConnectTimeout(), timeout =	Configuration.getSocketReadTimeout();
            
            FetchResult result = FetchResult.fetchAsString(
                Rest.post(RestClient.getServerUrl() + "/customer/" + customer.getId() + "/redeem")
                    .timeout(connectionTimeout).readTimeout(timeout).body(mapper.writeValueAsString(pointsData))
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectionTimeout, timeout);
            status = result.getStatus();
            if(status.isError()) {
                // On a 406 response, the message is replaced with the requested points and the
                // customer's point balance.
                if(result.getResponse() != null && result.getResponse().getResponseCode() == 406) { // Not Acceptable
                    ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));    
                    status.setMessage(ResourceBundle.getInstance().getString("REDEEM_LOYALTY_POINTS_FAILED", new String[]{Integer.toString(pointsData.getPoints()), Integer.toString(customer.getLoyaltyPoints(store))}));
                }
            }                
        }
        
        
        return status;
    }    
    
    /**
     * The activity event is fired before the discount is added to the order.
     */
    public static void addDiscount(UIRequestEventMessage message, Store store, CustomerOrder order, CustomerOrderDiscount disc, boolean authorize, Status status) {
        Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_DISCOUNT, disc));
        order.add(disc);
    }
  
 
    /**
     * Removes a discount from the current order under the order lock. When the remote id does not
     * match, no response is built and null is returned.
     */
    private static UIResponseEventMessage removeOrderDiscount(UIRequestEventMessage message, Store store, Terminal terminal, String currentRemoteId, String discountId) throws Exception {
        UIResponseEventMessage response = null;


        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {                
                if(order.getRemoteId().equals(currentRemoteId)) {

                    boolean success = true;
                    CustomerOrderDiscount discount = (CustomerOrderDiscount)order.getDiscount(discountId);
                    Customer customer = (Customer)order.getCustomer();

                    if (discount.getLoyaltyPointsNeeded() != -1 && customer != null) {
                        com.selnoto.rest.internal.CustomerRest.RedeemPointsData pointsData = new com.selnoto.rest.internal.CustomerRest.RedeemPointsData();
                        pointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                        pointsData.setUser(Manager.getUser().getId());
                        pointsData.setOrder(order.getId());
                        pointsData.setOrderName(order.getName());
                        pointsData.setDate(new Date());                        
                        // Posting the negated point count gives back the points the discount used.
                        // For example, a discount needing 50 points posts -50.
                        pointsData.setPoints(-discount.getLoyaltyPointsNeeded());
                        pointsData.setName(discount.getName());
                        pointsData.setDescription("");
                        pointsData.setForce(false);

                        Status status = redeem(message, store, terminal, customer, pointsData);
                        if(status.isError()) {
                            success = false;
                            response = Application.generateResponseMessage(message, status);
                        }
                    }

                    // The discount is removed only after any point refund succeeds. If the refund
                    // fails, the order is left unchanged.
                    if (success) {
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_DISCOUNT, discount));
                        order.remove(discount);

                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                        Manager.getOrderBackupManager().setOrder(order);
                        
                        // Removed items are cleared from the display before the new total due is
                        // shown.
                        Display.removeItems(store, order, Manager.getOrderBackupManager());
                        Display.displayTotalDue(store, order, Manager.getOrderBackupManager());

                        response = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                    }
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling removeOrderDiscount."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return response;
    }

    /**
     * The lock is held only to read the order type and its discountable maximum. The button list
     * is built from the store's discounts after the lock is released.
     */
    private static UIResponseEventMessage getOrderDiscounts(UIRequestEventMessage message, Store store, String url) throws Exception {
        UIResponseEventMessage response = null;
        int orderType = 0;
        
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {                
                orderType = order.getType();    
                long max_discountable = order.getMaxDiscountAllowed(Manager.getStore(), true);
                // A maximum of zero means nothing on the order can be discounted, so no options
                // are returned.
                if (max_discountable == 0){
                    ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("ORDER_NOT_DISCOUNTABLE")));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderDiscounts."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        if(response == null) {
            ArrayList<Mappable> options = new ArrayList<Mappable>();
            Enumeration e = store.getDiscounts();
            while(e.hasMoreElements()) {
                Discount discount = (Discount)e.nextElement();
                if(!discount.isDisabled()) {
                    Button button = new Button("DISCOUNT_" + discount.toString(), discount.toString(), "", "POST", "http://localhost/rest/internal/ui/order/" + url + "/discount/" + discount.getId());
                    button.setDisabled(!discount.contains(orderType));
                    options.add(button);
                }
            }
            response = Application.generateResponseMessage(message, options);
        }

        return response;
    }
    
    private static UIResponseEventMessage addRemoveOrderSelectionsComp(UIRequestEventMessage message, Store store, String currentRemoteId, String reasonId, String compId) throws Exception {
        UIResponseEventMessage response = null;
        
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {                
                if(order.getRemoteId().equals(currentRemoteId)) {
                    // Returning from inside the try still runs the finally block, so the lock is
                    // released after the overload finishes.
                    return addRemoveOrderSelectionsComp(message, store, currentRemoteId, reasonId, compId, getSelections(order, message));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return response;
    }    
    
    private static UIResponseEventMessage addRemoveOrderRecipeGroupSelectionComp(UIRequestEventMessage message, Store store, String currentRemoteId, String reasonId, String compId, String itemCategoryId) throws Exception {
        UIResponseEventMessage response = null;
        
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {                
                if(order.getRemoteId().equals(currentRemoteId)) {
                    // Only the selections under itemCategoryId are passed on to the comp handler.
                    return addRemoveOrderSelectionsComp(message, store, currentRemoteId, reasonId, compId, getSelections(store, order, itemCategoryId));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderRecipeGroupSelectionComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return response;
    }    

    /**
     * Applies one comp to each of the given selections that may be comped, in list order, under
     * the order lock. Replies with the selections menu, an error, or a prompt for comments.
     */
    private static UIResponseEventMessage addRemoveOrderSelectionsComp(UIRequestEventMessage event, Store store, String orderId, String compId, String percent, ArrayList<MainSelection> selections) throws Exception {

        Status status = new Status();
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        //If compId == null, an open comp is built from percent
        Comp comp = compId == null ? null : (Comp)store.getComp(Long.parseLong(compId));
        User enteredByUser = Manager.getUser();
        User forcedByUser = event.getForcedByUser(store);
        // Also checked with a throwaway Status. When true, it lets non-compable items and
        // recipe-group restrictions be overridden in the loop below.
        boolean exceptionRight = event.isGranted(store, "OVERRIDE_NON_COMPABLE", new Status());
        UIResponseEventMessage uiResponseEventMessage;

        // All reads and changes of the current order happen under this lock. It is released in
        // finally on every path.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    if (comp == null) {
                        comp = new Comp(-1L);
                        if (percent != null) {
                            comp.setName(resourceBundle.getString("OPEN_COMP"));
                            // Open comp percentage is used as sent, without the *100 scaling
                            // applied to a request-body percentage below.
                            comp.setPercentage(Integer.parseInt(percent));
                        } else {
                            // With neither compId nor percent, the comp has percentage 0, which
                            // skips the permission and max-comp checks.
                            comp.setName("");
                            comp.setPercentage(0);
                        }
                    } else {
                        if (comp.getPercentage() == 0) {
                            // When the store's comp has no percentage of its own, the request body
                            // may supply a "percentage", which is scaled by 100 (15 becomes 1500).
                            // The override goes on a new Comp built from the store's comp, so the
                            // store's instance is left unchanged.
                            Long requestPercentage = event.getMappable() == null ? null : (Long)((MappableMap)event.getMappable()).getMap().get("percentage");
                            if (requestPercentage != null) {
                                comp = new Comp(comp);
                                comp.setPercentage(requestPercentage.intValue() * 100);
                            }
                        }
                    }
                    // Only a comp with a non-zero percentage needs the COMPLIMENTARY permission.
                    // This early return still releases the lock through the finally block.
                    if (comp.getPercentage() != 0 && comp.needsPermission()) {
                        if (!event.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams(Manager.getOrderManager().getOrder(), comp), status)) {
                            return Application.generateResponseMessage(event, status);
                        }
                    }
                    String comment = getComment(event);
                    boolean compComments = Boolean.parseBoolean(store.getParam("COMP_COMMENTS"));
                    boolean enforceComments = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                    // Goes ahead when comp comments are off, or a comment was sent and is either
                    // non-empty or not enforced. Otherwise the client is prompted for comments.
                    if (!compComments || comment != null && (!enforceComments || !comment.isEmpty())) {
                        User compUser = forcedByUser != null ? forcedByUser : enteredByUser;
                        long userMaxComp = compUser.getMaxComp();
                        // A max comp of -1 means no limit, and then the running total is never
                        // computed or checked.
                        long totalCompDiscount = userMaxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(compUser, Manager.getOrderManager().getOrder());
                        // Checked with a throwaway Status so that a refusal here does not set an
                        // error on any response.
                        boolean exceedUserMaxComp = userMaxComp == -1 || event.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());

                        Status compStatus = new Status();
                        boolean ok = false;
                        uiResponseEventMessage = null;
                        for (MainSelection selection : selections) {
                            // Skip selections that may not be comped
                            if ((selection instanceof GiftCardSelection) && !event.isGranted(store, "COMP_GIFT_CARD", compStatus) || (selection instanceof DepositSelection) && !event.isGranted(store, "COMP_DEPOSIT", compStatus) ||
                                (selection instanceof DeliveryChargeSelection) && !event.isGranted(store, "COMP_DELIVERY_CHARGE", compStatus) || (selection instanceof OverageSelection) || (selection instanceof RoundingSelection) ||
                                (selection instanceof SacoaSelection) && !event.isGranted(store, "COMP_SACOA_SELECTION", compStatus) || selection.isLoyaltyRedemption() || !((selection.getRecipe() == null || comp.getRecipeGroupCount() == 0 || comp.contains(store.getRecipeGroup(selection.getRecipe()))) && (selection.getRecipe() == null || comp.getPercentage() == 0 || exceptionRight || ((Recipe) (selection.getRecipe())).isCompable(store)))) {
                                // The "not compable" message is only set when exactly one
                                // selection was sent. With several selections, ones that don't
                                // qualify are skipped silently.
                                if (selections.size() == 1 && !exceptionRight && selection.getRecipe() != null && !((Recipe) (selection.getRecipe())).isCompable(store)) {
                                    compStatus.setError(true);
                                    compStatus.setMessage(resourceBundle.getString("ITEM_NOT_COMPABLE"));
                                }
                            } else {
                                ok = true;
                                // A limit is in force, so the selection's current comp fields are
                                // saved so they can be put back if the new comp pushes the total
                                // past the limit.
                                if (userMaxComp != -1) {
                                    long id = selection.getComplimentaryId();
                                    String name = selection.getComplimentaryName();
                                    int percentage = selection.getComplimentaryPercentage();
                                    User by = (User) selection.getComplimentaryBy();
                                    long amount = selection.getComplimentaryAmount();
                                    String description = selection.getComplimentaryDescription();

                                    selection.setComplimentary(comp, compUser);
                                    selection.setComplimentaryDescription(comment);

                                    // If this same user had already comped the selection, its old
                                    // amount is already in the total, so it is taken out first.
                                    // For example, a total of 500 that holds an old 200 on this
                                    // selection, recomped at 300, becomes 500 - 200 + 300 = 600.
                                    if (by != null && by.equals(selection.getComplimentaryBy())) {
                                        totalCompDiscount -= amount;
                                    }
                                    totalCompDiscount += selection.getComplimentaryAmount();

                                    // Zero-percentage comps never hit the limit. The permission is
                                    // asked again here with the response status, and once granted
                                    // the flag stays set so later selections in this loop are not
                                    // asked again.
                                    if (comp.getPercentage() != 0 && totalCompDiscount > userMaxComp && !exceedUserMaxComp) {
                                        if (!event.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                                            String[] args = {Formatter.formatAmount(userMaxComp)};
                                            // Only this selection is put back to its saved comp
                                            // fields. Selections comped earlier in the loop keep
                                            // their new comp when the loop breaks.
                                            selection.setComplimentaryId(id);
                                            selection.setComplimentaryName(name);
                                            selection.setComplimentaryPercentage(percentage);
                                            selection.setComplimentaryBy(by);
                                            selection.setComplimentaryDescription(description);
                                            status.setError(true);
                                            status.setMessage(resourceBundle.getString("USER_MAX_COMP_OF_X_REACHED", args));
                                            uiResponseEventMessage = Application.generateResponseMessage(event, status);
                                            break;
                                        } else {
                                            // Activity type depends on whether the selection is
                                            // complimentary after the change.
                                            Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? ActivityEvent.ADD_COMP : ActivityEvent.REMOVE_COMP, selection));
                                            exceedUserMaxComp = true;
                                        }
                                    } else {
                                        Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? ActivityEvent.ADD_COMP : ActivityEvent.REMOVE_COMP, selection));
                                    }
                                } else {
                                    selection.setComplimentary(comp, compUser);
                                    selection.setComplimentaryDescription(comment);
                                    Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? ActivityEvent.ADD_COMP : ActivityEvent.REMOVE_COMP, selection));
                                }
                            }
                        }

                        // No selection qualified, so the reply carries compStatus. It may hold the
                        // ITEM_NOT_COMPABLE error or a failed per-type permission.
                        if (!ok) {
                            uiResponseEventMessage = Application.generateResponseMessage(event, compStatus);
                        } else {
                            if (uiResponseEventMessage == null) {
                                uiResponseEventMessage = getSelectionsMenu(event, store, orderId, new Order(store, customerOrder, Manager.getOrderBackupManager()), null);
                            }
                        }
                        // Runs for every outcome in this branch, including a partial run that
                        // stopped at the max-comp limit.
                        Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
                    } else {
                        Application.generatePromptFor("promptForComments", true, status);
                        uiResponseEventMessage = Application.generateResponseMessage(event, status);
                    }
                } else {
                    uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return uiResponseEventMessage;
    }

    /**
     * Lists every valid comp with no recipe-group filter. It only answers for the order that is
     * currently checked out.
     */
    private static UIResponseEventMessage getOrderComps(UIRequestEventMessage event, Store store, String orderId) throws Exception {
        UIResponseEventMessage uiResponseEventMessage;

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    ArrayList<Button> menu = new ArrayList<>();
                    Enumeration comps = store.getComps();
                    while (comps.hasMoreElements()) {
                        Comp comp = (Comp)comps.nextElement();
                        if (comp.isValid()) {
                            String href = "http://localhost/rest/internal/ui/order/" + orderId+"/comp/" + comp.getId();
                            menu.add(new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", href));
                        }
                    }
                    uiResponseEventMessage = Application.generateResponseMessage(event, menu);
                } else {
                    uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderComps."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return uiResponseEventMessage;
    }

    private static UIResponseEventMessage getOrderSelectionsComps(UIRequestEventMessage event, Store store, String orderId) throws Exception {
        UIResponseEventMessage uiResponseEventMessage;

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    ArrayList<MainSelection> selections = getSelections(customerOrder, event);
                    // An empty selection list gives a null response.
                    uiResponseEventMessage = selections.size() > 1 ? getOrderComps(event, store, orderId, selections) : selections.size() == 1 ? getOrderComps(event, store, orderId, selections.get(0)) : null;
                } else {
                    uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderSelectionsComps."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return uiResponseEventMessage;
    }


    private static UIResponseEventMessage getOrderRecipeGroupComps(UIRequestEventMessage event, Store store, String orderId, String recipeGroupId) throws Exception {
        return getOrderComps(event, store, orderId, store.getRecipeGroup(recipeGroupId));
    }

    /**
     * Lists valid comps that fit the target. The target's recipe group comes from a selection, a
     * RecipeGroup, or a list of selections that all share one group. Comps with no recipe groups
     * always appear.
     */
    private static UIResponseEventMessage getOrderComps(UIRequestEventMessage event, Store store, String orderId, Object target) throws Exception {
        ArrayList<Button> menu = new ArrayList<>();
        RecipeGroup recipeGroup = null;
        if (target instanceof Selection && ((Selection)target).getRecipe() != null) {
            recipeGroup = (RecipeGroup)store.getRecipeGroup(((Selection)target).getRecipe());
        } else if (target instanceof RecipeGroup) {
            recipeGroup = (RecipeGroup)target;
        } else if (target instanceof ArrayList) {
            for (MainSelection selection : (ArrayList<MainSelection>)target) {
                if (selection.getRecipe() != null) {
                    RecipeGroup selectionRecipeGroup = (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
                    if (recipeGroup == null) {
                        recipeGroup = selectionRecipeGroup;
                    } else {
                        // Groups are compared by reference, not equals.
                        if (recipeGroup != selectionRecipeGroup) {
                            //More than one recipe group, can't filter by it.
                            recipeGroup = null;
                            break;
                        }
                    }
                }
            }
        }

        Enumeration comps = store.getComps();
        while (comps.hasMoreElements()) {
            Comp comp = (Comp)comps.nextElement();
            // With no single recipe group, only unrestricted comps are offered.
            if (comp.isValid() && (comp.getRecipeGroupCount() == 0 || (recipeGroup != null && comp.contains(recipeGroup)))) {
                String href = "http://localhost/rest/internal/ui/order/" + orderId+"/comp/" + comp.getId();
                menu.add(new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", href));
            }
        }
        return Application.generateResponseMessage(event, menu);
    }

    /**
     * Reads only store data and takes no order lock. orderId is used only to build each button's
     * link.
     */
    private static UIResponseEventMessage getCharities(UIRequestEventMessage event, Store store, String orderId) throws Exception {
        ArrayList<Button> menu = new ArrayList<>();
        for (Charity charity : store.getCharities()) {
            if (!charity.isDisabled()) {
                String href = "http://localhost/rest/internal/ui/order/" + orderId+"/charity/" + charity.getId();
                menu.add(new Button("CHARITY_" + charity.getName(), charity.getName(), "", "GET", href));
            }
        }
        return Application.generateResponseMessage(event, menu);
    }

    private static UIResponseEventMessage addDonation(UIRequestEventMessage event, Store store, Terminal terminal, String orderId, String charityId, String amount) throws Exception {
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Charity charity = charityId == null ? null : store.getCharity(Long.parseLong(charityId));
        User enteredByUser = Manager.getUser();
        UIResponseEventMessage uiResponseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    // Zero is accepted and negatives are rejected. A non-numeric amount throws
                    // NumberFormatException, and the lock is still released.
                    long donationAmount = Long.parseLong(amount);
                    if (donationAmount < 0) {
                        uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Donation amount cannot be negative."));
                    } else {
                        DonationSelection donationSelection = new DonationSelection(customerOrder);
                        // Initialised before tax defaults and fields are set on the selection.
                        Manager.getOrderManager().initSelection(donationSelection, true);
                        // The donation picks up every tax currently on the order as a default.
                        for (com.selnoto.CustomerOrderTax customerOrderTax : customerOrder.getTaxes()) {
                            donationSelection.addDefault(customerOrderTax);
                        }
                        donationSelection.setName(charity.getName());
                        donationSelection.setPrice(donationAmount);
                        donationSelection.setPriceCash(donationAmount);
                        donationSelection.setOrderedBy(enteredByUser);
                        donationSelection.setSeat(0);
                        donationSelection.setCourse(0);
                        donationSelection.setRefId(charity.getId());

                        // The activity is fired before the selection is added to the order.
                        Display.displaySelectionLock(donationSelection, false);
                        Manager.fireAddItemActivity(donationSelection, donationSelection.getQuantity(), store, terminal, enteredByUser, false);
                        customerOrder.add(donationSelection);

                        uiResponseEventMessage = Application.generateResponseMessage(event, new Order(store, customerOrder, Manager.getOrderBackupManager()));
                    }
                } else {
                    uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(event, new Status(true, 0, "Use checkout endpoint to check out order before calling addDonation."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return uiResponseEventMessage;
    }

    /**
     * Same as the full overload, with false passed for its last argument.
     */
    private static UIResponseEventMessage orderList(UIRequestEventMessage event, Store store, Boolean cleared, Boolean emptyOnly, boolean cancel, boolean clear, boolean app) throws Exception {
        return orderList(event, store, cleared, emptyOnly, cancel, clear, app, false);
    }

    /**
     * Builds the order list payload with "orders", "areas" and "orderTypes", plus the summed
     * amountPaid and balanceDue. It returns null when no user is signed in, and any failure is
     * rethrown through sneakyThrow.
     */
    private static UIResponseEventMessage orderList(UIRequestEventMessage req, Store store, Boolean cleared, Boolean emptyOnly, boolean cancel, boolean clear, boolean app, boolean future) throws Exception {
        try {
            UIResponseEventMessage response = null;
            User user = Manager.getUser();
            String orderId = null;
            if (user != null) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map map = new HashMap();
                ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
                // Holds the remote ids of orders already added, so the second pass never lists an
                // order twice.
                TreeSet<String> ts = new TreeSet<>();
                Map<String, String> areas = new HashMap<String, String>();
                Map<String, String> orderTypes = new HashMap<String, String>();
                // In app mode the current order's remote id is kept, so addToOrderListCheck leaves
                // that order out.
                if(app) {
                    orderId = Manager.getOrderManager().getOrderRemoteId();
                }
                map.put("orders", orders);
                map.put("areas", areas);
                map.put("orderTypes", orderTypes);
                Enumeration en = Manager.getOrderManager().getOrdersByPermission(user, (Area)Manager.getTerminal().getArea());
                long amountPaid = 0L;
                long balanceDue = 0L;
                while (en.hasMoreElements()) {
                    CustomerOrder so = (CustomerOrder)en.nextElement();
                    // This cheap check runs on the enumerated copy before taking the lock. The
                    // order is fetched again under the lock and checked again by addToOrderList,
                    // because it may have changed in between.
                    if (addToOrderListCheck(store, so, orders, ts, cleared, emptyOnly, cancel, orderId, app, future)){
                        String id = so.getRemoteId();
                        // Waits at most 100 ms. If the lock is not obtained, the order is still
                        // read without it, and it is unlocked only when this call locked it.
                        boolean locked = orderSafe.tryLockReadLock(id, 100L);
                        try {
                            so = (CustomerOrder)Manager.getOrderManager().getOrder(id);
                            OrderInfo oi = addToOrderList(store, so, orders, ts, cleared, emptyOnly, cancel, orderId, app, future);
                            if (oi != null) {
                                long gratuity = so.getGratuitySuggested();
                                long gratuityAccepted = so.getGratuity();
                                int type = so.getType();
                                // Only the part of the suggested gratuity not yet accepted counts
                                // toward the balance. For example, with 500 suggested and 300
                                // accepted, 200 is added to balanceDue and 300 to amountPaid. For
                                // type -9 the sign flips, so the same figures add nothing to
                                // balanceDue.
                                gratuity = gratuity - gratuityAccepted;
                                if (type == CustomerOrder.TYPE_REFUND){
                                    gratuity = -gratuity;
                                }
                                amountPaid += so.getAmountPaid() + gratuityAccepted;
                                balanceDue += so.getBalanceDue() + (gratuity <= 0 ? 0 : gratuity);
                            }
                        }catch(Exception e){
                            Log.e(e);
                        } finally {
                            if (locked) {
                                orderSafe.unlockReadLock(id);
                            }
                        }
                    }
                }

                if (!clear) {
                    // Uncleared closed orders are padded in only when the store parameter is
                    // "true" and the request URL contains "areaLayout".
                    boolean showUncleared = Boolean.parseBoolean(store.getParam("SHOW_UNCLEARED_ORDERS")) && req.getUrl().indexOf("areaLayout") != -1;
                    // Collects the area locations already taken by a listed order. An uncleared
                    // entry is added only for a location not yet in this set, so the result
                    // depends on enumeration order.
                    TreeSet clrLocations = new TreeSet();
                    // This pass walks every order, not only those returned by permission. Orders
                    // added here are marked not accessible.
                    en = Manager.getOrderManager().getOrders();
                    while (en.hasMoreElements()) {
                        CustomerOrder so = (CustomerOrder)en.nextElement();
                        String id = so.getRemoteId();

                        /*
                            Only orders with an area location or a floating location
                            are shown here.
                        */
                        if (so.getAreaLocation() != null ||
                                (so.getFloatingLocationX() != null || so.getFloatingLocationY() != null)) {
                                // skip orders already handled above
                            if(!ts.contains(id)){
                                if (addToOrderListCheck(store, so, orders, ts, cleared, emptyOnly, cancel, orderId, app, future)){
                                    boolean locked = orderSafe.tryLockReadLock(id, 100L);
                                    try {
                                        so = (CustomerOrder)Manager.getOrderManager().getOrder(id);
                                        // Location and ts are checked again on the freshly fetched
                                        // order, because it may have moved or been listed since
                                        // the first check.
                                        if((so.getAreaLocation() != null ||
                                                (so.getFloatingLocationX() != null || so.getFloatingLocationY() != null)) && !ts.contains(id)){
                                            OrderInfo oi = addToOrderList(store, so, orders, ts, cleared, emptyOnly, cancel, orderId, app, future);
                                            if (oi != null) {
                                                long gratuity = so.getGratuitySuggested();
                                                long gratuityAccepted = so.getGratuity();
                                                int type = so.getType();
                                                gratuity = gratuity - gratuityAccepted;
                                                if (type == CustomerOrder.TYPE_REFUND){
                                                    gratuity = -gratuity;
                                                }
                                                oi.setAccessible(false);
                                                if(!so.isCleared() && so.isClosed()) {
                                                    oi.setUncleared(true);
                                                    // Orders that are closed but not cleared are drawn
                                                    // blue.
                                                    oi.setRGBFillColor(ColorUtil.rgb(0, 0, 255));
                                                }
                                                if (so.getAreaLocation() != null) {
                                                    clrLocations.add(so.getAreaLocation());
                                                }
                                                amountPaid += so.getAmountPaid() + gratuityAccepted;
                                                balanceDue += so.getBalanceDue() + (gratuity <= 0 ? 0 : gratuity);
                                            }else if(showUncleared && so.isClosed() && so.getAreaLocation() != null && !clrLocations.contains(so.getAreaLocation())) {
                                                OrderInfo oi2 = new OrderInfo(store, so, false);
                                                if(!so.isCleared()) {
                                                    oi2.setUncleared(true);
                                                    oi2.setRGBFillColor(ColorUtil.rgb(0, 0, 255));
                                                    orders.add(oi2);
                                                }
                                            }
                                        }
                                    } catch(Exception e) {
                                        Log.e(e);
                                    } finally {
                                        if (locked) {
                                            orderSafe.unlockReadLock(id);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                en = store.getAreas();
                while (en.hasMoreElements()) {
                    Area a = (Area)en.nextElement();
                    if (!a.isDisabled()){
                        // Keyed by area id as a string, with disabled areas left out.
                        areas.put(Long.toString(a.getId()), a.getName().toUpperCase());
                    }
                }
                if (Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS"))) {
                    // Key "1" is set before the store's order types, so a store type of 1 replaces
                    // this label.
                    orderTypes.put("1", Selnoto.getResourceBundle().getString("FUTURE_ORDERS").toUpperCase());
                }
                en = store.getOrderTypes();
                while (en.hasMoreElements()) {
                    Integer type = (Integer)en.nextElement();
                    orderTypes.put(type.toString(), CustomerOrder.getLabel(type, user.getLocale()).toUpperCase());
                }
                factory.put(map, "amountPaid", amountPaid);
                factory.put(map, "balanceDue", balanceDue);
                response = Application.generateResponseMessage(req, new MappableMap(map));
            }
            return response;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static OrderInfo addToOrderList(Store store, CustomerOrder order, List<OrderInfo> orders, TreeSet<String> ts, Boolean cleared, Boolean emptyOnly, boolean cancel, String orderId, boolean app, boolean future) {
        OrderInfo oi = null;
        if(addToOrderListCheck(store, order, orders, ts, cleared, emptyOnly, cancel, orderId, app, future)) {
            oi = new OrderInfo(store, order, true);
            orders.add(oi);
            ts.add(order.getRemoteId());
        }
        return oi;
    }

    /**
     * This filter is shared by both passes. Future orders pass only when future is set, and in app
     * mode the current order is excluded. A null cleared means any, true means only closed orders
     * and false only open ones. A null emptyOnly means any, true means only orders with payments
     * and false only orders without. With cancel, an order passes only with no payments or a
     * single unfinalized one. Any exception excludes the order.
     */
    private static boolean addToOrderListCheck(Store store, CustomerOrder order, List<OrderInfo> orders, TreeSet<String> ts, Boolean cleared, Boolean emptyOnly, boolean cancel, String orderId, boolean app, boolean future) {
        try {
            return (future || !order.isFutureOrder()) && (!app || orderId == null || !orderId.equals(order.getRemoteId())) && (cleared == null || (cleared && order.isClosed()) || (!cleared && !order.isClosed())) && (emptyOnly == null || (!emptyOnly && !order.hasPayments()) || (emptyOnly && order.hasPayments())) && (!cancel || !order.hasPayments() || (order.getPaymentCount() == 1 && order.hasUnfinalizedPayments()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds an INGREDIENTS button only when something can be changed. That means an enabled recipe
     * ingredient that is optional or modifiable, or, for a main selection, an enabled additional
     * ingredient of the menu that the recipe lacks. Scanning stops at the first match.
     */
    public static void addIngredientsButton(Store store, SelectionMenu parent, CustomerOrder order, Selection sel) {
        Menu menu = (Menu)store.getMenu(sel.getMenuId());
        Recipe selRecipe = (Recipe)sel.getRecipe();
        boolean ingredients = false;
        if (selRecipe != null) {
            Iterator<Ingredient> it = selRecipe.getIngredients().iterator();
            while (!ingredients && it.hasNext()) {
                Ingredient i = it.next();
                ingredients = !i.isDisabled() && (!selRecipe.isRequired(i) || selRecipe.isModifiable(i));
            }
        }
        if (!ingredients && sel instanceof MainSelection && menu != null) {
            Enumeration en = menu.getAdditionalIngredients();
            while (!ingredients && en.hasMoreElements()) {
                AdditionalIngredient ai = (AdditionalIngredient)en.nextElement();
                com.selnoto.touchscreen.Ingredient i = ai.getIngredient();
                ingredients = !ai.isDisabled() && (selRecipe == null || !selRecipe.contains(i));
            }
        }
        if (ingredients) {
            Button btn = new Button("INGREDIENTS", Selnoto.getResourceBundle().getString("INGREDIENTS").toUpperCase());
            parent.getMain().add(btn);
        }
    }

    /**
     * Adds the timed HOLD and INDEFINITE_HOLD buttons for the selections not yet fired. A
     * selection counts as fired when its backup copy exists and is not on hold. If every selection
     * is fired, first stays true and both buttons are disabled.
     */
    public static void addFireHoldButtons(Store store, SelectionMenu parent, CustomerOrder order, ArrayList<? extends Selection> sel) {
        boolean first = true;
        boolean sameHold = true;
        boolean future = false;
        boolean allHold = true;
        Date hd = null;
        Boolean indefiniteSame = null;
        Boolean toggle = null;
        Integer hc = null;
        for (Selection s : sel) {
            Selection bos = Manager.getOrderBackupManager().getBackupOrderSelection(s);
            boolean fired = bos != null && !bos.isHold();
            if (order.isFutureOrder()) {
                future = true;
            }
            if (!fired) {
                if (first) {
                    toggle = (bos == null || bos.isHold()) && !s.isIndefiniteHold();
                    indefiniteSame = s.isIndefiniteHold();
                    // Remaining hold is counted in whole minutes, rounded up, so 90000 ms gives 2.
                    hc = s.isIndefiniteHold() ? 0 : (int)Math.ceil(s.getRemainingHold() / 60000.0);
                    hd = s.getHold();
                    first = false;
                } else {
                    if (toggle != ((bos == null || bos.isHold()) && !s.isIndefiniteHold())) {
                        toggle = false;
                    }
                    // null means the selections differ in indefinite hold
                    if (indefiniteSame != null && indefiniteSame != s.isIndefiniteHold()) {
                        indefiniteSame = null;
                    }
                    int newHc = s.isIndefiniteHold() ? 0 : (int)Math.ceil(s.getRemainingHold() / 60000.0);
                    if (hc != newHc) {
                        hc = 0;
                    }
                    // Two holds count as the same when both are null, both are equal, or both are
                    // indefinite.
                    if ((hd != null || s.getHold() != null) && (hd == null || s.getHold() == null || (!hd.equals(s.getHold()) && (!Selection.isIndefiniteHold(hd) || !s.isIndefiniteHold())))) {
                        sameHold = false;
                    }
                }
                if (!s.isHold()) {
                    allHold = false;
                }
            }
        }
        // True only when every unfired selection is on indefinite hold. In that case the button
        // targets toggleFireHold instead of indefiniteHold.
        boolean indefiniteHoldActivate = indefiniteSame != null && indefiniteSame;
        if (!Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"))) {
            // The value is the shared hold time in milliseconds. It is "0" when no hold is shared
            // or the order is a future order.
            Button fh = new Button("HOLD", Long.valueOf(hd != null && !first && sameHold && !future ? hd.getTime() : 0L).toString(), "hold", "PUT", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold");
            fh.setDisabled(first || !sameHold || future);
            parent.getMain().add(fh);
        }
        Button ih = new Button("INDEFINITE_HOLD", "\u221e", "hold", "PUT",
                indefiniteHoldActivate ? "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold" : "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/indefiniteHold");
        ih.setDisabled(first || (!allHold && !sameHold) || future);
        ih.setSelected(indefiniteSame != null && indefiniteSame ? true : false);
        parent.getMain().add(ih);
    }

    private static void handleTaxSelections(Store store, CustomerOrderTax tax, Iterable<MainSelection> sels) {
        // Adding the tax and redrawing the total both happen under the order lock, so the display
        // shows the state just changed.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            for (MainSelection sel : sels) {
                sel.add(tax);
            }
            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static void handleRemoveTaxSelections(Store store, Iterable<MainSelection> sels) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            for (MainSelection sel : sels) {
                sel.removeAllExemptions();
            }
            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Returns true as soon as one of these is found: an enabled store preparation group, an
     * enabled recipe preparation group, an enabled menu additional ingredient not in the recipe,
     * or an enabled recipe ingredient that is optional or modifiable.
     */
    private static boolean isModifiable(Store store, Menu menu, Selection s) {
        Recipe recipe = (Recipe)s.getRecipe();
        boolean modifiable = false;
        Enumeration en = store.getPreparationGroups(true);
        while (!modifiable && en.hasMoreElements()) {
            modifiable = !((com.selnoto.touchscreen.PreparationGroup)en.nextElement()).isDisabled();
        }
        if (!modifiable && recipe != null) {
            Enumeration<PreparationGroup> pgs = recipe.getPreparationGroups();
            while (!modifiable && pgs.hasMoreElements()) {
                modifiable = !((com.selnoto.touchscreen.PreparationGroup)pgs.nextElement()).isDisabled();
            }
        }
        if (!modifiable) {
            if (menu != null) {
                Enumeration ais = menu.getAdditionalIngredients();
                while (!modifiable && ais.hasMoreElements()) {
                    AdditionalIngredient ai = (AdditionalIngredient)ais.nextElement();
                    com.selnoto.touchscreen.Ingredient i = ai.getIngredient();
                    modifiable = !ai.isDisabled() && (recipe == null || !recipe.contains(i));
                }
            }
        }
        if (!modifiable && recipe != null) {
            Iterator<Ingredient> it = recipe.getIngredients().iterator();
            while (!modifiable && it.hasNext()) {
                Ingredient i = it.next();
                modifiable = !i.isDisabled() && (!recipe.isRequired(i) || recipe.isModifiable(i));
            }
        }
        return modifiable;

    }

    private static boolean allowTransfer(CustomerOrder order) {
        // Transfer is allowed when there are no payments, when the order's server holds
        // ONLINE_ORDER_USER, or when the order has an "api" description. Otherwise it is allowed
        // only when every payment is of type 10.
        boolean allow = order.getPaymentCount() == 0 || (order.getServer().isGranted(Manager.getStore(), "ONLINE_ORDER_USER") || order.getDescriptionValue("api") != null);
        if (!allow) {
            int cardPaid = 0;
            for (com.selnoto.Payment p : order.getPayments()) {
                if (p.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    cardPaid++;
                }
            }
            allow = order.getPaymentCount() == cardPaid;
        }
        return allow;
    }

    public static ArrayList<MainSelection> getSelections(CustomerOrder order, RequestEventMessage req) {
        MappableMap mappable = (MappableMap)req.getMappable();
        ArrayList<MainSelection> sels = new ArrayList<MainSelection>();
        // Expects "selections" to be a list of selection ids. An absent or empty list, or one
        // whose first element is not a String, gives an empty result. Ids that are not found or
        // are not main selections are dropped.
        if (mappable != null && mappable.getMap().get("selections") != null && !((ArrayList<String>)mappable.getMap().get("selections")).isEmpty() && ((ArrayList<String>)mappable.getMap().get("selections")).get(0) instanceof String) {
            ArrayList<String> selIds = (ArrayList<String>)mappable.getMap().get("selections");
            for (String s : selIds) {
                Selection sel = order.getSelection(s, true);
                if (sel != null && sel instanceof MainSelection) {
                    sels.add((MainSelection)sel);
                }
            }
        }
        return sels;
    }

    protected static ArrayList<MainSelection> getSelections(Store store, CustomerOrder order, String groupNameFilter) {
        ArrayList<MainSelection> sels = new ArrayList<MainSelection>();
        order.getActiveSelections().forEach(s -> {
            String groupName = CustomerOrder.getGroupName(store, s);
            // A null groupNameFilter matches no selection.
            if(groupName.equals(groupNameFilter)) {
                sels.add(s);
            }
        });
        return sels;
    }

    protected static ArrayList<com.selnoto.touchscreen.Preparation> getPreparations(Store store, RequestEventMessage req) {
        MappableMap mappable = (MappableMap)req.getMappable();
        ArrayList<com.selnoto.touchscreen.Preparation> preps = new ArrayList<com.selnoto.touchscreen.Preparation>();
        if (mappable != null && mappable.getMap().get("preparations") != null) {
            ArrayList<String> prepIds = (ArrayList<String>)mappable.getMap().get("preparations");
            for (String s : prepIds) {
                // Ids must be decimal strings, and a non-numeric id throws NumberFormatException.
                // Unknown ids are skipped.
                com.selnoto.touchscreen.Preparation prep = (com.selnoto.touchscreen.Preparation)store.getPreparation(Long.parseLong(s));
                if(prep != null) {
                    preps.add(prep);
                }
            }
        }
        return preps;
    }

    protected static String getReason(RequestEventMessage req) {
        // Returns null when there is no payload or no "reason" entry.
        return req.getMappable() == null ? null : (String)((MappableMap)req.getMappable()).getMap().get("reason");
    }

    /**
     * Returns null when the request has no mappable; any mappable other than a MappableMap fails
     * the cast with ClassCastException.
     */
    protected static String getComment(RequestEventMessage requestEventMessage) {
        return requestEventMessage.getMappable() == null ? null :(String)((MappableMap)requestEventMessage.getMappable()).getMap().get("comment");
    }

    protected static String getAmount(RequestEventMessage requestEventMessage) {
        return requestEventMessage.getMappable() == null ? null :(String)((MappableMap)requestEventMessage.getMappable()).getMap().get("amount");
    }

    private static UIResponseEventMessage getPaymentInfo(UIRequestEventMessage requestMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseMessage = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
	// Fast path: the working order is read under the order lock instead of the per-order read
	// lock.
	if(remoteId.equals(Manager.getOrderManager().getOrderRemoteId())) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                if(Manager.getOrderManager().getOrder() != null) {
                    responseMessage = Application.generateResponseMessage(requestMessage, new OrderPaymentInfo(store, Manager.getOrderManager().getOrder()));
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
	    }
        }
        // Reached when the id is not the working order, or the working order was absent; falls
        // back to the per-order read lock keyed by remoteId.
        if(responseMessage == null) {
            orderSafe.lockReadLock(remoteId);
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                responseMessage = order != null ? Application.generateResponseMessage(requestMessage, new OrderPaymentInfo(store, order)) : Application.generateResponseMessage(requestMessage, new Status(true, 0, "Order not found."));
            } catch (Exception ex) {
                responseMessage = Application.generateResponseMessage(requestMessage, new Status(true, 0, ex.getMessage()));
            } finally {
                orderSafe.unlockReadLock(remoteId);
            }
	}
        return responseMessage;
    }

    private static UIResponseEventMessage getArchivedPaymentInfo(UIRequestEventMessage requestMessage, Store store, String orderId) throws Exception {
	UIResponseEventMessage responseMessage;
        Status status = new Status();
        // A non-numeric orderId throws NumberFormatException here, before the try, so it reaches
        // the caller rather than becoming a Status.
        CustomerOrder order = getArchivedOrder(store, Long.parseLong(orderId), status);
        try {
            responseMessage = order != null ? Application.generateResponseMessage(requestMessage, new OrderPaymentInfo(store, order)) : Application.generateResponseMessage(requestMessage, status);
        } catch (Exception ex) {
            responseMessage = Application.generateResponseMessage(requestMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            // The archived order is released whether or not building the response succeeded.
            if(order != null) {
                order.release();
            }
        }
        return responseMessage;
    }

    private static UIResponseEventMessage nosherHomePay(UIRequestEventMessage requestMessage, Store store, Terminal terminal, String phone) throws Exception {
	UIResponseEventMessage responseMessage = null;
	Manager.getOrderManager().getOrderLock().lock();
	try {
            // With no working order nothing is sent and null is returned.
            if(Manager.getOrderManager().hasWorkingOrder()) {
		int connectTimeout = Configuration.getSocketConnectTimeout();
		int readTimeout = Configuration.getSocketReadTimeout();
                FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(Manager.getOrderManager().getOrder().getNosherHomePayUrl() + "&phone=" + phone).timeout(connectTimeout).readTimeout(readTimeout).jsonContent(), connectTimeout, readTimeout);
                // Only HTTP 200 counts as success; any other code is returned as an error Status
                // carrying that code and the server's message.
                responseMessage = fetchResult.getResponseCode().intValue() == 200 ? Application.generateResponseMessage(requestMessage, new Status(false, fetchResult.getResponseCode().intValue(), "Message Sent")) : Application.generateResponseMessage(requestMessage, new Status(true, fetchResult.getResponseCode().intValue(), fetchResult.getResponseMessage()));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
	return responseMessage;
    }
	
    private static UIResponseEventMessage getCustomerOrders(UIRequestEventMessage requestMessage, Store store, Terminal terminal, String customerId) throws Exception {
	List orders = new ArrayList();			
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        // The enumeration is only a source of remote ids; each order is fetched again under its
        // read lock, because the enumerated instance may be stale.
        Enumeration tmp = Manager.getOrderManager().getOrders();
        while(tmp.hasMoreElements()) {
            CustomerOrder tmpOrder = (CustomerOrder)tmp.nextElement();
            String tmpOrderRemoteId = tmpOrder.getRemoteId();
            orderSafe.lockReadLock(tmpOrderRemoteId);
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(tmpOrderRemoteId);
                // Closed orders and orders without a customer are skipped; the customer id is
                // matched as its decimal string.
                if(order != null && !order.isClosed() && order.getCustomer() != null && Long.toString(order.getCustomer().getId()).equals(customerId)) {
                    orders.add(new OrderInfo(store, order, true));
                }
            } finally {
                orderSafe.unlockReadLock(tmpOrderRemoteId);
            }
        }
	// An empty match list yields an error Status rather than an empty list.
	return !orders.isEmpty() ? Application.generateResponseMessage(requestMessage, orders) : Application.generateResponseMessage(requestMessage, new Status(true, 0,  "Order not found."));
    }

    private static UIResponseEventMessage addDeposit(UIRequestEventMessage requestMessage, Store store, Terminal terminal) throws Exception {
        // A null remote id skips the check that the working order is the one the caller named.
        return addDeposit(requestMessage, store, terminal, null);
    }

    private static UIResponseEventMessage addDeposit(UIRequestEventMessage requestMessage, Store store, Terminal terminal, String orderRemoteId) throws Exception {
        UIResponseEventMessage responseMessage;
        ResourceBundle bundle = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        Status status = new Status();
        if(requestMessage.isGranted(store, "ADD_BALANCE_DEPOSITS", status)) {
            if(requestMessage.getMappable() instanceof Deposit) {
                Deposit deposit = (Deposit)requestMessage.getMappable();
                // Zero and negative amounts both count as no amount; they go ahead only when
                // CREATE_ORDER_FOR_ZERO_DEPOSIT is "true", and then the order is written with no
                // deposit selection.
                boolean hasAmount = deposit.getAmount() > 0L;
                if(hasAmount || Boolean.parseBoolean(store.getParam("CREATE_ORDER_FOR_ZERO_DEPOSIT"))) {
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        CustomerOrder order;
                        boolean isModify = Manager.getOrderManager().hasWorkingOrder();
                        if(isModify) {
                            order = Manager.getOrderManager().getOrder();
                            // Refuses to add to a working order other than the one requested; the
                            // finally block still releases the order lock.
                            if(orderRemoteId != null && !order.getRemoteId().equals(orderRemoteId)) {
                                return Application.generateResponseMessage(requestMessage, new Status(true, 0, bundle.getString("UNAUTHORIZED")));
                            }
                            responseMessage = null;
                        } else {
                            // With no working order a new deposit order is created, registered as
                            // the working order and in the backup manager, and an activity event
                            // fired.
                            order = Manager.newOrder();
                            order.setName(bundle.getString("DEPOSIT"));
                            order.setSeats(0);
                            order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                            // setOrder may return a different instance, so the local reference is
                            // replaced.
                            order = Manager.getOrderManager().setOrder(order, false);
                            Manager.getOrderBackupManager().setOrder(order);
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.NEW_ORDER, order));
                            responseMessage = null;
                        }
                        if(hasAmount) {
                            DepositSelection depositSelection = CustomerOrder.addDeposit(store, terminal, user, order, deposit.getCustomerId(), deposit.getCustomerName(), deposit.getAmount(), deposit.getReference(),status);
                            if(depositSelection != null) {
                                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                                addSelection(store, order, depositSelection, true, true, status);
                                Manager.runPrinterManager();							
                                orderSafe.lockWriteLock(order.getRemoteId());
                                try {
                                    // writeOrder's result replaces both the working order and the
                                    // backup; it runs under the per-order write lock, which is
                                    // released in the finally block.
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, isModify));
                                    Manager.getOrderBackupManager().setOrder(order);
                                } finally {
                                    orderSafe.unlockWriteLock(order.getRemoteId());
                                }
                                depositSelection = (DepositSelection)order.getSelection(depositSelection.getRemoteId());
                                responseMessage = Application.generateResponseMessage(requestMessage, new Order(store, order, Manager.getOrderBackupManager()));
                            } else if(!isModify) {
                                // A newly created order is discarded when its deposit fails, so no
                                // empty deposit order stays behind as the working order.
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                                responseMessage = Application.generateResponseMessage(requestMessage, status);
                            } else {
                                responseMessage = Application.generateResponseMessage(requestMessage, status);
                            }
                        } else {
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            Manager.runPrinterManager();							
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try {
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, isModify));
                                Manager.getOrderBackupManager().setOrder(order);
                            } finally {
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                            responseMessage = Application.generateResponseMessage(requestMessage, new Order(store, order, Manager.getOrderBackupManager()));
                        }
                    } finally {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                } else {
                    responseMessage = Application.generateResponseMessage(requestMessage, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseMessage = Application.generateResponseMessage(requestMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseMessage = Application.generateResponseMessage(requestMessage, status);
        }
        return responseMessage;
    }

    /**
     * The gift card selection stays on the order; a successful void zeroes its prices, and only
     * then is the order written.
     */
    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, GiftCardSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        if(requestMessage.isGranted(store, "VOID_GIFT_CARD", status)) {
            if(voidGiftCard(store, terminal, selection, status)) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Manager.runPrinterManager();							
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true)); 
                    Manager.getOrderBackupManager().setOrder(order);
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }            
        }
    }

    private static boolean voidGiftCard(Store store, Terminal terminal, GiftCardSelection selection, Status status) throws Exception {
        boolean voided = false;
        ResourceBundle bundle = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        // The void is sent as a type 4 payment for the full selection price, with surcharge,
        // gratuity and tip set to zero.
        Payment payment = Manager.getOrderManager().newPayment((CustomerOrder)selection.getOrder());
        payment.setSubTotal(selection.getPrice());
        payment.setSurcharge(0L);
        payment.setGratuity(0L);
        payment.setTip(0L);
        payment.setType(Payment.PAYMENT_GIFT);
        payment.setNumber(selection.getDescription());
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);
        payment.setReferenceNumber(selection.getReferenceNumber());
        // Two routes: a payment terminal attached to this terminal, or a configured gateway URL.
        if(terminal.isSupportedByPaymentTerminal(store, Payment.PAYMENT_GIFT)) {
            Contact contact = new Contact();
            TerminalClient terminalClient = Manager.getTerminalClient(store, payment.getPaymentTerminal());
            if(terminalClient != null) {
                // A failed cancel that still left response code "0" is forced to "1", so it is not
                // taken as approved.
                if(!terminalClient.cancel(store, terminal, payment, contact) && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                    payment.setResponseCode("1");
                }
            } else {
                payment.setResponseCode("1");
                payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
            }
            if(!payment.isApproved()) {
                status.setError(true);
                status.setMessage(payment.getResponseMsg());
            } else {
                voided = true;
            }
        } else {
            Hashtable<String, String> params = new Hashtable<>();
            String url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_GIFT);
            // With no gateway URL configured, the card is treated as voided without any remote
            // call.
            if(url != null && url.length() > 0) {
                GiftClient client = new GiftClient();
                try {
                    status.copyProperties(client.cancel(url, params, store, payment));
                    if(status.isSuccess()) {
                        voided = payment.isApproved();
                        // Even an approved void sets the status to error so the approval message
                        // is shown, unless DO_NOT_SHOW_APPROVAL is "true".
                        if(!payment.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else {
                        status.setMessage(payment.getResponseMsg());
                    }
                } catch(Exception ex) {
                    // On an exception the failure is logged and an email goes to the exception
                    // address; voided stays false.
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(bundle.getString("PAYMENT_ERROR"));
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    Log.p("******************************");
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=N/A"); 
                }
            } else {
                voided = true;
            }
        }
        // A voided selection keeps its line but every price is set to 0.
        if(voided) {
            selection.setPrice(0L);
            selection.setPriceCash(0L);
            selection.setPriceCredit(0L);
        }
        if(payment != null) {
            payment.release();
        }
        return voided;
    }

    /**
     * Same flow as the gift card void: check permission, void remotely, then write the order with
     * the zeroed selection.
     */
    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, DepositSelection selection, Status status) throws Exception {
	User user = Manager.getUser();
	if(requestMessage.isGranted(store, "VOID_DEPOSIT", status)) {
            if(voidDeposit(store, terminal, selection, status)) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Manager.runPrinterManager();							
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true)); 
                    Manager.getOrderBackupManager().setOrder(order);
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }            
        }
    }

    private static boolean voidDeposit(Store store, Terminal terminal, DepositSelection selection, Status status) {
        // Starts as true, so a missing or empty URL counts as voided without any remote call. If
        // the URL lookup throws, the error is recorded in status and nothing is voided.
        boolean voided = true;
        ResourceBundle bundle = Selnoto.getResourceBundle();
        Map params = new Hashtable();
        User user = Manager.getUser();
        String url = null;
        try {
            url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_BILL);
        } catch(Exception ex) {
            status.setError(true);
            status.setMessage(ex.getMessage());
            voided = false;
        }

        Payment payment = null;
        if(url != null && url.length() > 0) {
            CustomerClient client = new CustomerClient();
            payment = Manager.getOrderManager().newPayment((CustomerOrder)selection.getOrder());
            payment.setSubTotal(selection.getPrice());
            payment.setSurcharge(0L);
            payment.setGratuity(0L);
            payment.setTip(0L);
            // The deposit void is sent as a type -1 payment for the selection price.
            payment.setType(Payment.PAYMENT_DEPOSIT_ON_TS);
            payment.setCreatedBy(user);
            payment.setTerminal(terminal);
            params.put("STORE_ID", Long.toString(store.getId()));
            params.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
            params.put("DEPOSIT_ID", Long.toString(selection.getRefId()));
            // Sent as the string "true" or "false", taken from the current user's own grant, not
            // from any forcing user.
            params.put("VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE", Boolean.valueOf(user.isGranted(store, "VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE")).toString());
            try {
                status.copyProperties(client.voidDeposit(url, params, store, payment));
                if(status.isSuccess()) {
                    voided = payment.isApproved();
                    // Unlike the gift card path, success only changes the message here; the error
                    // flag is left as the remote call set it.
                    if(!payment.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                        status.setMessage(payment.getResponseMsg());
                    }
                } else {
                    // A failed remote call marks the deposit as not voided.
                    status.setMessage(payment.getResponseMsg());
                    voided = false;
                }
            } catch(Exception ex) {
                Log.e(ex);
                status.setError(true);
                status.setMessage(bundle.getString("PAYMENT_ERROR"));
                voided = false;
            }
        }
        if(voided) {
            selection.setPrice(0L);
            selection.setPriceCash(0L);
            selection.setPriceCredit(0L);
        }
        if(payment != null) {
            payment.release();
	}
        return voided;
    }
    
    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, DeliveryChargeSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        User approvedByUser = requestMessage.getForcedByUser(store);
        if(requestMessage.isGranted(store, "VOID_DELIVERY_CHARGE", status)) {
            String reason = getReason(requestMessage);
            // When REMOVE_MAIN_SELECTION_COMMENTS is "true" a reason is required; without one the
            // status asks for it and nothing is removed.
            if(Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                // The log entry is added before the selection is removed and released, while its
                // charge and name can still be read. A missing approving user is logged as -1.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), approvedByUser == null ? -1L :approvedByUser.getId(), OrderActivityLog.REMOVE_DELIVERY_CHARGE, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }

    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, RoundingSelection selection, Status status) throws Exception {
	User user = Manager.getUser();
        User approvedByUser = requestMessage.getForcedByUser(store);
        // A selection absent from the backup order was never saved, so it may be removed without
        // VOID_ROUNDING_SELECTION; short-circuiting then leaves status untouched.
        if((RoundingSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null || requestMessage.isGranted(store, "VOID_ROUNDING_SELECTION", status)) {
            String reason = getReason(requestMessage);
            if(Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), approvedByUser == null ? -1L :approvedByUser.getId(), OrderActivityLog.REMOVE_ROUNDING_SELECTION, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }

    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, SacoaSelection selection, Status status) throws Exception {
        // Finalized selections are left in place and no status is set.
        if(!selection.isFinalized()) {
            User user = Manager.getUser();
            User approvedByUser = requestMessage.getForcedByUser(store);
            MainSelection mainSelection = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            // An unsaved selection is removed without permission, reason, cancel call or log
            // entry.
            if(mainSelection == null) {
                order.remove(selection);
                selection.release();
            } else if(requestMessage.isGranted(store, "VOID_SACOA_SELECTION", status)) {
                String reason = getReason(requestMessage);
                if(Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason == null) {
                    Application.generatePromptForReason(status);
                } else {
                    // The cancel runs as the approving user when there is one. The selection is
                    // logged and removed only if the cancel succeeds; otherwise it stays on the
                    // order.
                    if(selection.cancel(store, approvedByUser == null ? user : approvedByUser)) {
                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), approvedByUser == null ? -1L :approvedByUser.getId(), OrderActivityLog.REMOVE_SACOA_SELECTION, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                        order.remove(selection);
                        selection.release();
                    }
                }
            }
        }
    }

    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, PercentageSelection selection, Status status) throws Exception {
	User user = Manager.getUser();
	User approvedByUser = requestMessage.getForcedByUser(store);
	// Same rule as rounding: only selections already in the backup order need
	// VOID_PERCENTAGE_SELECTION.
	if((PercentageSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null || requestMessage.isGranted(store, "VOID_PERCENTAGE_SELECTION", status)) {
            String reason = getReason(requestMessage);
            if(Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), approvedByUser == null ? -1L :approvedByUser.getId(), OrderActivityLog.REMOVE_PERCENTAGE_SELECTION, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }

    private static void voidSelection(UIRequestEventMessage message, Store store, Terminal terminal, CustomerOrder order, DonationSelection selection, Status status) throws Exception {
        // useBackup is true when the selection has no backup copy. Only a selection that has a
        // backup copy needs the VOID_DONATION_SELECTION grant.
        boolean useBackup = Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null;
        User currentuser = Manager.getUser();
        User forceUser = message.getForcedByUser(store);
        if (!useBackup && !message.isGranted(store, "VOID_DONATION_SELECTION", status)) {
            return;
        }
        String reason = OrderRest.getReason(message);
        // When the store requires reasons and none was given, the status carries a reason prompt
        // and the order is left unchanged.
        if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason==null) {
            Application.generatePromptForReason(status);
        } else {
            // The void is logged with the charge and display name before the selection is removed
            // and released, while those values are still readable. A forcing user id of -1 means
            // none.
            OrderActivityLog voidInfo = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), currentuser.getId(), forceUser == null ? -1 : forceUser.getId(),
                    OrderActivityLog.REMOVE_DONATION, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason);
            order.add(voidInfo);
            order.remove(selection);
            selection.release();
        }
    }
    
    private static void voidSelection(UIRequestEventMessage message, Store store, Terminal terminal, CustomerOrder order, OverageSelection selection, Status status) throws Exception {
        // This follows the donation void exactly, with the VOID_OVERAGE_SELECTION grant and its
        // own activity code.
        boolean useBackup = Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null;
        User currentuser = Manager.getUser();
        User forceUser = message.getForcedByUser(store);
        if (!useBackup && !message.isGranted(store, "VOID_OVERAGE_SELECTION", status)) {
            return;
        }
        String reason = OrderRest.getReason(message);
        if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason==null) {
            Application.generatePromptForReason(status);
        } else {
            OrderActivityLog voidInfo = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), currentuser.getId(), forceUser == null ? -1 : forceUser.getId(),
                    OrderActivityLog.REMOVE_OVERAGE_SELECTION, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason);
            order.add(voidInfo);
            order.remove(selection);
            selection.release();
        }
    }
    
    private static UIResponseEventMessage splitOrder(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, boolean auto, boolean markSplitLog) throws Exception {
        ArrayList<String> splitRemoteIds = new ArrayList<>();
        Status status = new Status();
        UIResponseEventMessage response;
        // The order lock is held for the whole split and released in the finally block, so the
        // checked-out order cannot change mid-split; printing is done only after the unlock.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null) {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling splitOrder."));
            } else if (!order.getRemoteId().equals(orderRemoteId)) {
                response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            } else {
                SplitOrderInfo splitOrderInfo;
                // A request with no split items gets a default plan: one item targeting a new
                // order named after the current one plus "-1" (for example "Table 5" gives "Table
                // 5-1"), or a seat split if the request asked for one.
                if (message.getMappable() instanceof SplitOrderInfo && !((SplitOrderInfo)message.getMappable()).getSplitItems().isEmpty()) {
                    splitOrderInfo = (SplitOrderInfo)message.getMappable();
                } else {
                    splitOrderInfo = new SplitOrderInfo();
                    splitOrderInfo.setRemoteId(orderRemoteId);
                    splitOrderInfo.setSplitItems(new ArrayList<>());
                    if (message.getMappable() instanceof SplitOrderInfo && ((SplitOrderInfo)message.getMappable()).isSplitBySeats()) {
                        splitOrderInfo.setSplitBySeats(true);
                    } else {
                        SplitOrderInfo.SplitItemInfo splitItem = new SplitOrderInfo.SplitItemInfo();
                        splitItem.setDestOrderName(order.getName() + "-1");
                        splitOrderInfo.getSplitItems().add(splitItem);
                        splitOrderInfo.setCanSplitBySeats(order.getUniqueSeatCount() > 1);
                    }
                    // The current order is written before the default plan is used, and is then
                    // re-read from the order manager because the write can replace the instance.
                    order = writeOrder(message, store, terminal, orderRemoteId, status);
                    if (status.isSuccess()) {
                        order = Manager.getOrderManager().getOrder();
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.SPLIT_ORDER, order));
                    }
                }
                if (status.isSuccess()) {
                    ArrayList<CustomerOrder> orders;
                    Vector<AuthRequest> authRequests = new Vector<>();
                    TreeSet<AnnouncerStatus> announcerStatus = new TreeSet<>();
                    // This clone is a snapshot taken before any change. The cloneSelection calls
                    // below pass its remote id only for selections that already existed in it.
                    CustomerOrder rootOrder = Manager.getOrderManager().cloneOrder(order, true, true, true, true, true);
                    // A supplied split plan must name the checked-out order; otherwise nothing is
                    // split and an error is returned.
                    if (order.getRemoteId().equals(splitOrderInfo.getRemoteId())) {
                        Log.p("********** splitOrder **********");
                        orders = new ArrayList<>();
                        HashMap<String, CustomerOrder> orderMap = new HashMap<>();
                        
                        // Whenever a gratuity is suggested, the gratuity seat minimum is reset to
                        // 0 before splitting.
                        if (order.getGratuitySuggested() > 0) {
                            order.setGratuityMinSeats(0);
                        }
                        
                        if (splitOrderInfo.isSplitBySeats()) {
                            TreeMap<Integer, CustomerOrder> splitOrders = Manager.getOrderManager().splitOrderBySeats(rootOrder, order);
                            
                            Iterator<String> remoteIds = null;
                            if (splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() != null) {
                                remoteIds = splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().iterator(); 
                            }
                            Iterator<CustomerOrder> splitOrderIterator = splitOrders.values().iterator();
                            // With a single seat there is nothing to split, and orders stays empty
                            // until the split items are applied.
                            if (splitOrders.size() > 1) {
                                boolean first = true;
                                while (splitOrderIterator.hasNext()) {
                                    CustomerOrder splitOrder = splitOrderIterator.next();
                                    // The lowest seat stays on the original order. It takes that
                                    // seat order's name and drops every other seat's selections
                                    // except percentage selections. The cloned order for that seat
                                    // is only released.
                                    if (first) {
                                        first = false;
                                        Vector<MainSelection> itemsToRemove = new Vector<>();
                                        int seatToKeep = splitOrders.firstKey();
                                        order.setName(splitOrder.getName());
                                        for (MainSelection item : order.getSelections()) {
                                            if (item.getSeat() != seatToKeep && !(item instanceof PercentageSelection)) {
                                                itemsToRemove.addElement(item);
                                            }
                                        }
                                        for (Enumeration<MainSelection> e = itemsToRemove.elements(); e.hasMoreElements(); ) {
                                            MainSelection item = e.nextElement();
                                            order.remove(item);
                                            item.release();
                                        }
                                        splitOrder.release();
                                        orders.add(order);
                                    } else {
                                        // On the first seat split, the generated selection remote
                                        // ids are recorded in the plan. When the same plan is sent
                                        // again, they are reused in the same iteration order, so
                                        // the selections get the same ids. The count and order
                                        // must match or next() runs out.
                                        for (MainSelection selection : splitOrder.getSelections()) {
                                            if (remoteIds == null) {
                                                if (splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() == null) {
                                                    splitOrderInfo.setSplitBySeatsGeneratedRemoteIds(new ArrayList<>());
                                                }
                                                splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().add(selection.getRemoteId());
                                            } else {
                                                selection.setRemoteId(remoteIds.next());
                                            }
                                        }
                                        orders.add(splitOrder);
                                    }
                                    for (MainSelection selection : splitOrder.getSelections()) {
                                        for (Announcer announcer : store.getAnnouncers()) {
                                            if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                announcerStatus.addAll(selection.copyOrigAnnouncerStatus(store, announcer));
                                            }
                                        }
                                    }
                                }
                            }
                            // A seat split can only happen once per plan.
                            splitOrderInfo.setCanSplitBySeats(false);
                        } else {
                            orders.add(order);
                        }

                        // Orders are looked up by name, so split items and property changes refer
                        // to orders only by name, and two orders with the same name collide.
                        for (CustomerOrder curOrder : orders) {
                            orderMap.put(curOrder.getName(), curOrder);
                        }

                        for (SplitOrderInfo.SplitItemInfo splitItem : splitOrderInfo.getSplitItems()) {
                            CustomerOrder destOrder = orderMap.get(splitItem.getDestOrderName());
                            CustomerOrder srcOrder = splitItem.getSourceOrderName()==null ? null : orderMap.get(splitItem.getSourceOrderName());
                            MainSelection selection = splitItem.getRemoteId()==null ? null : (MainSelection)srcOrder.getSelection(splitItem.getRemoteId());
                            // An unknown destination name creates a new order cloned from the
                            // original. The original gives up one seat when it has more than one,
                            // or drops to 0 seats once it is empty. An order of type -3 starts
                            // with 1 seat, any other type with 0.
                            if (destOrder == null) {
                                destOrder = Manager.getOrderManager().cloneOrder(order, false, false, false, false, true);
                                destOrder.setName(splitItem.getDestOrderName());
                                destOrder.setTerminal(terminal);
                                destOrder.setSeats(destOrder.getType() == CustomerOrder.TYPE_DINE_IN ? 1 : 0);
                                if (order.getSeats() > 1) {
                                    order.setSeats(order.getSeats() - 1);
                                } else if (order.isEmpty()) {
                                    order.setSeats(0);
                                }
                                RuleManager.applyPercentageDefaultItem(store, destOrder); 
                                destOrder.removeAllActivityLogs();
                                destOrder.setMaster();
                                orders.add(destOrder);
                                orderMap.put(destOrder.getName(), destOrder);
                            }
                            // Weigh-only selections are never moved or split. Any other real move
                            // disables a later seat split.
                            if (selection != null && !selection.isWeighOnly(store)) {
                                splitOrderInfo.setCanSplitBySeats(false);
                                if (splitItem.getDestOrderName().equals(splitItem.getSourceOrderName())) {
                                    // Rule for splitting by quantities
                                    if (selection.getQuantity() > 1 && splitItem.getQuantity() == selection.getQuantity()) {
                                        boolean delayClone = false;
                                        ArrayList<String> srcSplitRemoteIds = splitItem.getSplitRemoteIds();
                                        // With no stored ids, the new selections keep their
                                        // generated ids and the ids are stored on the item. With
                                        // stored ids, those ids are reapplied by position, so a
                                        // replayed plan reproduces the same selections. The stored
                                        // list must hold at least as many ids as the loop runs.
                                        if (srcSplitRemoteIds == null) {
                                            delayClone = true;
                                            srcSplitRemoteIds = new ArrayList<>();
                                            splitItem.setSplitRemoteIds(srcSplitRemoteIds);
                                        }
                                        for (int i = 0; i < selection.getQuantity(); i++) {
                                            MainSelection newSelection = Manager.getOrderManager().cloneSelection(srcOrder, selection, false, rootOrder.getSelection(selection.getRemoteId())==null ? null : rootOrder.getRemoteId());
                                            if (delayClone) {
                                                srcSplitRemoteIds.add(newSelection.getRemoteId());
                                            } else {
                                                newSelection.setRemoteId(srcSplitRemoteIds.get(i));
                                            }
                                            if (splitItem.getOriginalRemoteId() == null) {
                                                splitItem.setOriginalRemoteId(selection.getRemoteId());
                                            }
                                            newSelection.setLocalCreated(selection.getLocalCreated());
                                            newSelection.setQuantity(1);
                                            srcOrder.add(newSelection);
                                            for (Announcer announcer : store.getAnnouncers()) {
                                                if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                    announcerStatus.addAll(newSelection.copyOrigAnnouncerStatus(store, announcer));
                                                }
                                            }
                                        }
                                        // The original selection is removed only after all its
                                        // pieces are added, and is released afterwards.
                                        srcOrder.remove(selection);
                                        selection.release();
                                    } else if (selection.getQuantity() == 1 && selection.getMultiplier() == 10000 && splitItem.getQuantity() != 1) {
                                        boolean delayClone = false;
                                        ArrayList<String> srcSplitRemoteIds = splitItem.getSplitRemoteIds();
                                        if (srcSplitRemoteIds == null) {
                                            delayClone = true;
                                            srcSplitRemoteIds = new ArrayList<>();
                                            splitItem.setSplitRemoteIds(srcSplitRemoteIds);
                                        }
                                        for (int i = 0; i < splitItem.getQuantity(); i++) {
                                            MainSelection newSelection = Manager.getOrderManager().cloneSelection(srcOrder, selection, false, rootOrder.getSelection(selection.getRemoteId())==null ? null : rootOrder.getRemoteId());
                                            if (delayClone) {
                                                srcSplitRemoteIds.add(newSelection.getRemoteId());
                                            } else {
                                                newSelection.setRemoteId(srcSplitRemoteIds.get(i));
                                            }
                                            newSelection.setLocalCreated(selection.getLocalCreated());
                                            newSelection.setQuantity(1);
                                            newSelection.setMultiplier(-splitItem.getQuantity());
                                            srcOrder.add(newSelection);
                                            for (Announcer announcer : store.getAnnouncers()) {
                                                if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                    announcerStatus.addAll(newSelection.copyOrigAnnouncerStatus(store, announcer));
                                                }
                                            }
                                        }
                                        srcOrder.remove(selection);
                                        selection.release();
                                    }
                                } else {
                                    // Auth requests for the selection are cloned here, before the
                                    // selection may be swapped for the last one in its group. They
                                    // are later written back to the stored auth requests.
                                    Enumeration authRequestEnum = store.getAuthRequests("SELECTION_REMOTE_ID", selection.getRemoteId());
                                    while (authRequestEnum.hasMoreElements()) {
                                        authRequests.addElement(AuthRequest.cloneAuthRequest((AuthRequest)authRequestEnum.nextElement()));
                                    }
                                    // Move the last selection of the selection group
                                    if (selection.hasSelectionGroupRemoteId()) {
                                        MainSelection lastGroupSelection = (MainSelection)srcOrder.getSelectionGroup(selection.getSelectionGroupRemoteId()).lastElement();
                                        selection = lastGroupSelection;
                                    }
                                    MainSelection newSelection = Manager.getOrderManager().cloneSelection(destOrder, selection, false, rootOrder.getSelection(selection.getRemoteId())==null ? null : rootOrder.getRemoteId());
                                    // The generated id is recorded the first time and reapplied on
                                    // replay, the same way as the split ids above.
                                    if (splitItem.getGeneratedRemoteId() == null) {
                                        splitItem.setGeneratedRemoteId(newSelection.getRemoteId());
                                    } else {
                                        newSelection.setRemoteId(splitItem.getGeneratedRemoteId());
                                    }
                                    if (splitItem.getOriginalRemoteId() == null) {
                                        splitItem.setOriginalRemoteId(selection.getRemoteId());
                                    }
                                    for (Enumeration<AuthRequest> e = authRequests.elements(); e.hasMoreElements(); ) {
                                        AuthRequest authRequest = e.nextElement();
                                        String selectionRemoteId = authRequest.getParam("SELECTION_REMOTE_ID");
                                        if (selectionRemoteId != null && selectionRemoteId.equals(selection.getRemoteId())) {
                                            authRequest.addParam("ORDER_REMOTE_ID", destOrder.getRemoteId());
                                            authRequest.addParam("SELECTION_REMOTE_ID", newSelection.getRemoteId());
                                        }
                                    }
                                    // Rules attached to the selection move with it. Each rule is
                                    // cloned onto the new selection and detached from the source.
                                    for (Enumeration<Rule> e = srcOrder.getRules(selection).elements(); e.hasMoreElements();) {
                                        Rule rule = e.nextElement();
                                        destOrder.add(rule.cloneRule(), newSelection);
                                        srcOrder.remove(rule, selection);
                                    }
                                    newSelection.setLocalCreated(selection.getLocalCreated());
                                    // The selection is removed from the source before its clone is
                                    // added to the destination, and is released only after its
                                    // announcer status is copied.
                                    srcOrder.remove(selection);
                                    destOrder.add(newSelection);
                                    for (Announcer announcer : store.getAnnouncers()) {
                                        if (announcer instanceof Printer && !announcer.isDisabled()) {
                                            announcerStatus.addAll(newSelection.copyOrigAnnouncerStatus(store, announcer));
                                        }
                                    }
                                    selection.release();
                                }
                            }
                        }
                        
                        // Apply order name and seat changes
                        if (splitOrderInfo.getOrderPropChanges() != null) {
                            // A renamed order is added to the map under its new name, but its old
                            // name still points to it as well. Seats from the plan apply only when
                            // the store does not calculate seats.
                            for (Map.Entry<String, SplitOrderInfo.SplitOrderPropChange> entry : splitOrderInfo.getOrderPropChanges().entrySet()) {
                                CustomerOrder destOrder = orderMap.get(entry.getKey());
                                if (destOrder != null) {
                                    destOrder.setName(entry.getValue().getName());
                                    if (!Configuration.calculateSeats(store)) {
                                        destOrder.setSeats(entry.getValue().getSeats());
                                    }
                                    orderMap.put(destOrder.getName(), destOrder);
                                }
                            }
                        }
                        splitOrderInfo.setOrders(new ArrayList<>());
                        boolean noSplit = false;
                        // An auto split is a preview. It builds the resulting order views,
                        // releases every order, and restores the original order from the order
                        // manager as the current and backup order. The plan goes back with the
                        // generated ids filled in, so a later non-auto call reproduces them.
                        if (auto) {
                            for (CustomerOrder curOrder : orders) {
                                if (curOrder.getBalanceDue() < 0) {
                                    noSplit = true;
                                }
                                splitOrderInfo.getOrders().add(new Order(store, curOrder, null));
                                curOrder.release();
                            }
                            rootOrder = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                            rootOrder = Manager.getOrderManager().setOrder(rootOrder);
                            Manager.getOrderBackupManager().setOrder(rootOrder);
                            response = Application.generateResponseMessage(message, splitOrderInfo);
                        } else {
                            // The printer announcer status of every moved or split selection is
                            // registered before the orders are written.
                            Manager.getOrderManager().addAnnouncerStatus(announcerStatus, true);
                            String remoteId = order.getRemoteId();
                            if (markSplitLog) {
                                splitRemoteIds.add(order.getRemoteId());
                            }
                            int index = 0;
                            for (CustomerOrder curOrder : orders) {
                                if (curOrder.getBalanceDue() < 0) {
                                    noSplit = true;
                                }
                                // The split order at finalOrderIndex stays checked out afterwards;
                                // the default is the original order.
                                if (index++ == splitOrderInfo.getFinalOrderIndex()) {
                                    remoteId = curOrder.getRemoteId();
                                }
                                if (!curOrder.getRemoteId().equals(order.getRemoteId())) {
                                    // New orders left empty are released without being written.
                                    // Each other new order is written with its own backup manager,
                                    // which is always released.
                                    if (curOrder.isEmpty()) {
                                        curOrder.release();
                                    } else {
                                        OrderBackupManager orderBackupManager = new OrderBackupManager();
                                        try {
                                            orderBackupManager.setOrder(curOrder);
                                            User currentUser = Manager.getUser();
                                            curOrder = CustomerOrder.writeOrder(store, terminal, currentUser, curOrder, orderBackupManager, false, true, true);
                                            if (markSplitLog) {
                                                splitRemoteIds.add(curOrder.getRemoteId());
                                            }
                                            Log.p("writeOrder: " + curOrder.getName() + " (RemoteID: " + curOrder.getRemoteId() + ")");
                                            curOrder.log(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), "US", false, true);
                                        } finally {
                                            orderBackupManager.release();
                                        }
                                    }
                                }
                            }
                            // Update the stored auth requests linked to the moved selections
                            for (Enumeration<AuthRequest> e = authRequests.elements(); e.hasMoreElements();) {
                                AuthRequest authRequest = e.nextElement();
                                AuthRequest linkedAuthRequest = (AuthRequest)store.getAuthRequest(authRequest.getRemoteId());
                                if (linkedAuthRequest != null) {
                                    linkedAuthRequest.addParam("ORDER_REMOTE_ID", authRequest.getParam("ORDER_REMOTE_ID"));
                                    linkedAuthRequest.addParam("SELECTION_REMOTE_ID", authRequest.getParam("SELECTION_REMOTE_ID"));
                                    Manager.getStoreManager().fireEvent(linkedAuthRequest);
                                    Manager.getStoreManager().saveStoreLater(linkedAuthRequest);
                                }
                            }
                            // The original order is written last, after all split orders.
                            order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
                            Log.p("writeOrder: " + order.getName() + " (RemoteID: " + order.getRemoteId() + ")");
                            order.log(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), "US", false, true);
                            // If the original order is the final one, it stays checked out and the
                            // display is refreshed. Otherwise the current order is cleared and the
                            // chosen split order is checked out.
                            if (remoteId.equals(order.getRemoteId())) {
                                rootOrder = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(rootOrder);
                                Display.removeLineItems(store, terminal);
                                Display.displayLineItems(store, terminal, rootOrder);
                                response = Application.generateResponseMessage(message, new Order(store, rootOrder, Manager.getOrderBackupManager()));
                            } else {
                                Manager.getOrderManager().setOrder(null);
                                Manager.getOrderBackupManager().setOrder(null);
                                response = OrderRest.checkOut(message, store, terminal, remoteId);
                            }
                        }
                        // Any resulting order with a negative balance due replaces the response
                        // with an error. In the non-auto path the orders have already been written
                        // by this point.
                        if (noSplit) {
                            response = Application.generateResponseMessage(message, Application.generateErrorStatus(Selnoto.getResourceBundle().getString("SPLIT_ITEMS_ALREADY_PAID")));
                        }
                    } else {
                        response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    response = Application.generateResponseMessage(message, status);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        // This runs outside the lock. The list is filled only when markSplitLog is set, and holds
        // the original order and each new order that was written.
        for (String remoteId : splitRemoteIds) {
            printOrder(message, store, terminal, remoteId, false);
        }
        return response;
    }

    private static void handleAddCurrentToOrder(Store store, Terminal terminal, User user, String id, Status status) {
        // Lock order is the manager-wide order lock first, then the per-id write lock, released in
        // reverse. Other methods here take the same manager lock first, so keep this order when
        // adding locks.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            // The current order is captured before setOrder replaces it, because its selections
            // are still needed as the copy source. A null current order throws here and is
            // reported in status.
            CustomerOrder current = Manager.getOrderManager().getOrder();
            ObjectSafe orderLock = Manager.getOrderManager().getOrderSafe();
            orderLock.lockWriteLock(id);
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(id);
                order = Manager.getOrderManager().setOrder(order);
                Manager.getOrderBackupManager().setOrder(order);
                // Copy the current order's selections into the target order. A failed clone comes
                // back null, which add would skip without a word.
                for(MainSelection selection : current.getActiveSelections()) {
                    MainSelection clone = Manager.getOrderManager().cloneSelection(order, selection, false);
                    if (clone == null) {
                        throw new Exception("Selection " + selection.getRemoteId() + " could not be copied into order " + id);
                    }
                    order.add(clone);
                }
                // The source order is released only after every active selection has been cloned
                // into the target.
                current.release();
                Manager.runPrinterManager();
                // A failed write is logged by writeOrder and comes back null.
                if (CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true) == null) {
                    throw new Exception("Order " + id + " could not be written");
                }
                // Clearing the manager's order after the write leaves no order checked out.
                // Callers must check one out again before editing.
                Manager.getOrderManager().setOrder(null);
            } finally {
                orderLock.unlockWriteLock(id);
            }
        } catch (Exception ex) {
            // Failures are logged and reported as an error in status, so the caller does not take
            // the merge as done.
            Log.e(ex);
            status.setError(true);
            status.setMessage(Selnoto.getResourceBundle().getString("MERGE_ERROR"));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static UIResponseEventMessage printKitchenInstruction(UIRequestEventMessage msg, Store store, Terminal terminal, String id) throws Exception {
        User user = (User)Manager.getUser();
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            if (order == null) {
                response = Application.generateResponseMessage(msg, new Status(true, 0, "Use checkout endpoint to check out order before calling printKitchenInstruction."));
            } else if (order.getRemoteId().equals(id)) {
                if (msg.getMappable() != null && msg.getMappable() instanceof KitchenInstruction) {
                    KitchenInstruction ki = (KitchenInstruction)msg.getMappable();      
                    Vector v = new Vector();
                    StringBuilder sb = new StringBuilder();
                    StringBuilder instructions = new StringBuilder();
                    Status status = new Status();
                    for(Iterator it = ki.getPrinters().iterator(); it.hasNext(); ) {
                        // Unknown printer ids are skipped silently. Matching printer names are
                        // joined with newlines for the activity log.
                        Printer p = (Printer)store.getPrinter((Long)it.next());                    
                        if (p != null) {
                            v.add(p);
                            sb.append(sb.length() > 0 ? "\n" : "");
                            sb.append(p.getName());
                        }
                    }
                    // When none of the requested printer ids match a store printer, nothing is
                    // printed and no activity is logged. The response is still null.
                    if (!v.isEmpty()) {
                        PrinterManager pm =  new PrinterManager(store, terminal);
                        ObjectSafe orderLock = Manager.getOrderManager().getOrderSafe();
                        for(String i : ki.getInstructions()) {
                            pm.addKitchenInstruction(i, v, ki.isBold());
                            instructions.append(instructions.length() > 0 ? "\n" : "");                            
                            instructions.append(i);                            
                        }
                        // Instructions are queued and printed before the write lock is taken, so
                        // printing does not depend on the log write succeeding.
                        pm.processKitchenInstructions(order, store.getPrinters());
                        Manager.runPrinterManager();

                        //Add ACTIVITY
                        orderLock.lockWriteLock(order.getRemoteId());
                        try {
                            order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), -1, OrderActivityLog.KITCHEN_INSTRUCTIONS, 0, 0, 0, 0, sb.toString(), instructions.toString()));
                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                            Manager.getOrderBackupManager().setOrder(order);
                        } finally {
                            orderLock.unlockWriteLock(order.getRemoteId());
                        }
                    }
                    // A null response means success. Errors come back as a Status message.
                    response = null;
                } else {
                    response = Application.generateResponseMessage(msg, Application.generateErrorStatus("Invalid request."));                                                        
                }
            } else {
                response = Application.generateResponseMessage(msg, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            }
        } catch (Exception ex) {
            // Any exception, including a failed printer lookup, becomes a Status carrying the
            // exception's message.
            response = Application.generateResponseMessage(msg, new Status(true, 0, ex.getMessage()));            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;        
    }

    private static UIResponseEventMessage addDeliveryCharge(UIRequestEventMessage msg, Store store, Terminal terminal, String id, String deliveryCharge, String reason) throws Exception {
        User user = (User)Manager.getUser();
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(id)) {
                    Boolean credit = order.getPaidCredit();
                    Status status = new Status();
                    response = null;
                    // A null or empty reason needs the VOID_DELIVERY_CHARGE permission. With a
                    // reason, no permission check is made.
                    if (reason == null || reason.isEmpty()) {
                        if (!msg.isGranted(store, "VOID_DELIVERY_CHARGE", status)) {
                            response = Application.generateResponseMessage(msg, status);                                                        
                        }
                    } 
                    if (status.isSuccess()) {
                        // A charge of 0 removes the delivery charge. A non-numeric value throws
                        // and is returned as a Status message.
                        if (Long.parseLong(deliveryCharge) == 0L) {
                            order.removeDeliveryCharge();
                        } else {
                            CustomerOrder.addDeliveryCharge(store, user, Long.parseLong(deliveryCharge), reason);                                
                        }                            
                        // Pricing is reapplied after the charge changes. A null paid-credit flag
                        // counts as false.
                        order.switchPricing(store, credit != null && credit);
                        // The order is read again from the manager so the response is built from
                        // the manager's current order, not the local reference.
                        order = (CustomerOrder)Manager.getOrderManager().getOrder();
                        response = Application.generateResponseMessage(msg, new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager())); 
                    }
                } else {
                    response = Application.generateResponseMessage(msg, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(msg, new Status(true, 0, "Use checkout endpoint to check out order before calling printKitchenInstruction."));
            }
        } catch (Exception ex) {
            response = Application.generateResponseMessage(msg, new Status(true, 0, ex.getMessage()));            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;        
    }
    
    public static void order(Selection mainSelection, int quantity) {
        // Future orders and orders of type -9 are skipped entirely, so recipes are never ordered
        // for them.
        if (!mainSelection.getOrder().isFutureOrder() && mainSelection.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
            if (mainSelection.getRecipe() != null) {
                mainSelection.getRecipe().order(quantity);
            }
            if (mainSelection instanceof ComboSelection) {
                for(MainSelection selection : ((ComboSelection)mainSelection).getActiveSelections()) {
                    // Child quantities scale with the parent's quantity and multiplier. For
                    // example, child quantity 2, quantity 3 and multiplier 0.5 give round(2 * 3 *
                    // 0.5) = 3. A negative quantity carries through the recursion into nested
                    // combos.
                    order(selection, (int)Math.round((double)(selection.getQuantity() * quantity) * selection.getMultiplierForCalculation()));
                }
            }
        }
    }    

    public static boolean removeSelection(CustomerOrder order, MainSelection selection, User user, String deletedReason) {
        return removeSelection(order, selection, user, deletedReason, false);
    }

    
    public static boolean removeSelection(CustomerOrder order, MainSelection selection, User user, String deletedReason, boolean combo) {
        boolean success = true;
        order.size();
        Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, selection));
        // Rules tied to the selection are removed before the selection itself, while the order can
        // still resolve them.
        for(Enumeration e = order.getRules(selection).elements(); e.hasMoreElements(); ) {
            Rule rule = (Rule)e.nextElement();
            order.remove(rule, selection);
        }
        if (order.contains(selection)) {                              
            // This reverses the recipe ordering with a negative quantity, only when the selection
            // was still in the order. For example, quantity 2 and multiplier 1.0 give -1 *
            // round(100 * 2 * 1.0) = -200.
            order(selection, -1 * (int)Math.round((double)100 * selection.getQuantity() * selection.getMultiplierForCalculation()));
            order.remove(selection);
            // The deleting user is always the session user. The passed user is recorded
            // separately, and only when it is non-null.
            selection.setDeletedBy(Manager.getUser());
            if (user != null) {
                selection.setDeletedForcedBy(user);
            }
            selection.setDeletedReason(deletedReason);
        }
        if (combo) {
            Display.displaySelection(order, selection, true);
        }
        // The selection is released even when it was not in the order.
        selection.release();
        // This always returns true. No step changes success.
        return success;
    }
    
    public static String getDirectionsUrl(Store store, Customer customer) {
        // Returns null when building the URL fails. The exception is logged.
        String directionUrl = null;
        try {
            directionUrl = getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode());
        } catch (Exception ex) {
            Log.e(ex);
        }
        return directionUrl;
    }    

    public static String getMapUrl(Store store, Customer customer, boolean route) {
        String directions = customer.getDrivingDirections(store);
        // The store address is included only when the customer has no driving directions.
        boolean includeStore = directions == null || directions.isEmpty();
        String mapUrl = null;
        try {
            mapUrl = getMapUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), 
                    customer.getPostalCode(), customer.getLatitude(), customer.getLongitude(), route, includeStore);
        } catch (Exception ex) {
            Log.e(ex);
        }
        return mapUrl;
    }        
    
    public static String getMapUrl(Store store, String address, String city, String state, String postalCode, String latitude, String longitude, boolean route, boolean includeStore) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Store parameters, including the API key, are appended without URL encoding. Only address
        // and coordinate values are encoded.
        sb.append(store.getParam("GOOGLE_MAP_URL"));
        sb.append("?");
        sb.append("key=");
        sb.append(store.getParam("GOOGLE_API_KEY"));
        // Coordinates are sent only when present. There is no fallback to geocoding here.
        if (latitude != null) {
            sb.append("&latitude=");
            sb.append(Util.encodeUrl(latitude, "UTF-8"));
        }
        if (longitude != null) {    
            sb.append("&longitude=");
            sb.append(Util.encodeUrl(longitude, "UTF-8"));
        }
        if (includeStore) {
            sb.append("&store_address=");
            sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getAddress()), "UTF-8"));
            sb.append(",");
            sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getCity()), "UTF-8"));
            sb.append(",");
            sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getState()), "UTF-8"));
            sb.append(",");
            sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getPostalCode()), "UTF-8"));
        }
        
        sb.append("&address=");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(address), "UTF-8"));
        sb.append(Util.encodeUrl(", " + StringUtils.getNonNullValue(city), "UTF-8"));
        sb.append(Util.encodeUrl(", " + StringUtils.getNonNullValue(state), "UTF-8"));
        sb.append(Util.encodeUrl(", " + StringUtils.getNonNullValue(postalCode), "UTF-8"));
        // Optional map settings are appended only when the store defines them.
        if (store.getParam("GOOGLE_MAP_ZOOM") != null) {
            sb.append("&zoom=");
            sb.append(store.getParam("GOOGLE_MAP_ZOOM"));
        }
        if (store.getParam("GOOGLE_MAP_TYPE_ID") != null) {
            sb.append("&mapTypeId=");
            sb.append(store.getParam("GOOGLE_MAP_TYPE_ID"));
        }
        if (store.getParam("GOOGLE_MAP_KML_MSID") != null) {
            sb.append("&kmlMsid=");
            sb.append(store.getParam("GOOGLE_MAP_KML_MSID"));
        }
        
        // Boolean.parseBoolean returns false for null, so a missing parameter leaves the option
        // off.
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_HIGHWAYS"))) {
            sb.append("&avoidHighways=true");        
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_TOLLS"))) {
            sb.append("&avoidTolls=true");        
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_SHOW_TRAFFIC"))) {
            sb.append("&showTraffic=true");        
        }
        
        return sb.toString();
    }
        
    public static String getDirectionsUrl(Store store, String address, String city, String state, String postalCode) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(store.getParam("GOOGLE_MAP_DIRECTIONS_URL"));
        sb.append("?");
        sb.append("key=");
        sb.append(store.getParam("GOOGLE_API_KEY"));
        sb.append("&start=");
        // Every address part goes through getNonNullValue, so a missing part becomes an empty
        // segment between literal commas.
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getAddress()), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getCity()), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getState()), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getPostalCode()), "UTF-8"));
        sb.append("&end=");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(address), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(city), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(state), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(postalCode), "UTF-8"));
        if (store.getParam("GOOGLE_MAP_ZOOM") != null) {
            sb.append("&zoom=");
            sb.append(store.getParam("GOOGLE_MAP_ZOOM"));
        }
        if (store.getParam("GOOGLE_MAP_TYPE_ID") != null) {
            sb.append("&mapTypeId=");
            sb.append(store.getParam("GOOGLE_MAP_TYPE_ID"));
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_HIGHWAYS"))) {
            sb.append("&avoidHighways=true");        
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_TOLLS"))) {
            sb.append("&avoidTolls=true");        
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_SHOW_TRAFFIC"))) {
            sb.append("&showTraffic=true");        
        }
        
        return sb.toString();
    }  

    private static UIResponseEventMessage reOrder(UIRequestEventMessage msg, Store store, Terminal terminal, String id, String orderId) {
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(id)) {
                    Status status = new Status();
                    CustomerOrder archivedOrder = getArchivedOrder(store, Long.parseLong(orderId), status);
                    // When no archived order is found, the response carries whatever status
                    // getArchivedOrder set.
                    if (archivedOrder != null) {
                        try {
                            TreeSet<String> unavailable = Manager.getOrderManager().reOrder(Manager.getUser(), archivedOrder, status);
                            
                            if (!unavailable.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                // The singular or plural heading depends on the count. It is
                                // followed by a blank line, then one unavailable item name per
                                // line.
                                sb.append(unavailable.size() == 1 ? Selnoto.getResourceBundle().getString("CANNOT_REORDER_ITEM") : Selnoto.getResourceBundle().getString("CANNOT_REORDER_ITEMS"));
                                sb.append("\n");
                                for(Iterator it = unavailable.iterator(); it.hasNext(); ) {
                                    String name = (String)it.next();
                                    sb.append("\n");
                                    sb.append(name);                                                        
                                }
                                status.setMessage(sb.toString());
                            }

                            // The returned Status always carries the current order, even when some
                            // items could not be reordered.
                            status.setStatus(new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));                                
                        } finally {
                            // The archived order is released even if reordering throws.
                            archivedOrder.release();
                        }
                    }
                    response = Application.generateResponseMessage(msg, status);
                } else {
                    response = Application.generateResponseMessage(msg, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(msg, new Status(true, 0, "Use checkout endpoint to check out order before calling addSelection."));
            }
        } catch (Exception ex) {
            response = Application.generateResponseMessage(msg, new Status(true, 0, ex.getMessage()));            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    

    private static UIResponseEventMessage getOrderFromServer(UIRequestEventMessage msg, Store store, String id) {
        UIResponseEventMessage response;
        try {
            OrderClient client = new OrderClient();
            ObjectSafe orderLock = Manager.getOrderManager().getOrderSafe();
            // Pending updates for this id are processed before the server copy is requested.
            if (Manager.getOrderManager().isUpdated(id)) {
                Manager.getOrderManager().process(true);
            }
            client.getOrderByRemoteId(RestClient.getServerUrl(Manager.getStore()), Manager.getStore(), id, true);
            // Only the read of the local copy is under the per-order read lock. The manager-wide
            // order lock is not taken here.
            orderLock.lockReadLock(id);
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(id);
                response = Application.generateResponseMessage(msg, new Order(store, order, Manager.getOrderBackupManager()));                                                        
            } finally {
                orderLock.unlockReadLock(id);
            }
        } catch (Exception ex) {
            Log.e(ex);
            response = Application.generateResponseMessage(msg, new Status(true, 0, ex.getMessage()));            
        }
        return response;                
    }

    private static boolean isCreditOrDebit(int method) {
        // True only for these five method codes. Any other code counts as neither credit nor
        // debit.
        return method == 2 ||
            method == 8 ||
            method == 10 ||
            method == 3 ||
            method == 9;
                    
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
