/*
 * Routes restaurant order requests by reading path tokens from a StringTokenizer and checking the
 * request's HTTP verb, then passing the request to a matching handler method. The first token is
 * either a fixed keyword for a store-wide operation (order lists, checkout, deposits, barcode
 * lookup, reprint) or an order id. For an order id, a second token picks an action on that order,
 * and deeper tokens address selections, side selections, ingredients, recipe groups, comps and
 * similar sub-resources. Tokens are consumed strictly left to right, and each level reads a token
 * only after checking that one remains. Every handler result goes into one shared response
 * variable. Any unmatched path or verb leaves it null, and that null is what the method returns.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.Status;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.ui.Order;
import java.util.StringTokenizer;

/**
 * Holds the static entry point handleRequest. The handlers it calls are invoked by simple name and
 * the file has no static imports, so by Java's lookup rules they resolve to static methods of this
 * class or of CustomerOrderRest.
 */
public class OrderRest extends CustomerOrderRest
{
    //================================================
    // Restaurant Order REST Handler
    //================================================

    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestMessage, Store store, Terminal terminal, StringTokenizer tokens) throws Exception
    {
        // Starts null, and at most one branch assigns it. A branch that fails its token-count or
        // verb check leaves it null, and the caller gets that null back rather than an error
        // response built here. Exceptions thrown by any handler are not caught and propagate out
        // of this method.
        UIResponseEventMessage responseMessage = null;

        // Get next token
        if (tokens.hasMoreElements())
        {
            // This first token serves as both a keyword and an order id. The switch below compares
            // it with fixed words first, and only a token that matches none of them reaches
            // default, where it is treated as an order id. An order whose id equals a keyword such
            // as "open", "closed" or "cancel" can therefore never be reached through the per-order
            // routes.
            String orderId = tokens.nextToken();

            // A String switch compares with equals, so matching is exact and case-sensitive. For
            // example, "Cancel" matches no case here, falls to default, and is treated as an order
            // id.
            switch (orderId)
            {
                // The store-wide cancel takes no order id and answers only GET. The per-order
                // "cancel" action further down passes orderId and has no verb check, so the two
                // routes accept different verbs.
                case "cancel":
                {
                    if (requestMessage.isGet())
                    {
                        responseMessage = cancel(requestMessage, store, terminal);
                    }
                }
                break;

                // Only the store is passed, not the terminal. Any tokens after "workingOrder" are
                // never read, so extra path segments are ignored rather than rejected. The same
                // holds for every top-level keyword that reads no value token.
                case "workingOrder":
                {
                    if (requestMessage.isGet())
                    {
                        responseMessage = getWorkingOrder(requestMessage, store);
                    }
                }
                break;

                // The top-level "checkOut" accepts only POST and calls checkOutNewOrder with no
                // order id. The per-order "checkOut" action accepts GET and calls checkOut, and
                // the per-order "checkOutNewOrder" accepts GET and passes orderId. Changing one of
                // these does not change the others.
                case "checkOut":
                {
                    if (requestMessage.isPost())
                    {
                        responseMessage = checkOutNewOrder(requestMessage, store, terminal);
                    }
                }
                break;

                // This is the order-less form of addDeposit. The per-order "deposit" action is
                // also POST-only and differs only in passing orderId as an extra argument.
                case "deposit":
                {
                    if (requestMessage.isPost())
                    {
                        responseMessage = addDeposit(requestMessage, store, terminal);
                    }
                }
                break;

                // Several list routes share orderList and differ only in the positional arguments
                // after store. Here they are false, null, false, false, false. "closed" changes
                // the first and fourth to true. "withPayments" uses null, true, false, true, true,
                // and "mergeable" uses false, false, false, true, true. The third argument is
                // false in every call.
                case "areaLayout": // Order list for the area layout
                {
                    if (requestMessage.isGet())
                    {
                        responseMessage = orderList(requestMessage, store, false, null, false, false, false);
                    }
                }
                break;

                // Both the remaining-token check and the verb check run before nextToken, so the
                // value is read only for a GET that carries it. A GET with nothing after
                // "checkOutNextQS" leaves the response null instead of letting nextToken throw
                // NoSuchElementException.
                case "checkOutNextQS":
                {
                    if (tokens.hasMoreTokens() && requestMessage.isGet())
                    {
                        responseMessage = checkOutNextQS(requestMessage, store, terminal, tokens.nextToken());
                    }
                }
                break;

                // Uses the same guard pattern as checkOutNextQS: exactly one value token is
                // needed, it is read only on GET, and any tokens after it are ignored.
                case "nosherHomePay":
                {
                    if (tokens.hasMoreTokens() && requestMessage.isGet())
                    {
                        responseMessage = nosherHomePay(requestMessage, store, terminal, tokens.nextToken());
                    }
                }
                break;

                case "closed":
                {
                    if (requestMessage.isGet())
                    {
                        // Compared with the areaLayout call, this one sets the first and fourth
                        // arguments to true and keeps the others the same.
                        responseMessage = orderList(requestMessage, store, true, null, false, true, false);
                    }
                }
                break;

                case "open":
                {
                    if (requestMessage.isGet())
                    {
                        // This is the only list route that passes a sixth flag, so it calls an
                        // eight-argument overload of orderList. Its first five values match
                        // "closed" except for the first, which is false here.
                        responseMessage = orderList(requestMessage, store, false, null, false, true, false, true);
                    }
                }
                break;

                case "checkOutByBarCode": // Get order from a Bar code scan
                {
                    if (requestMessage.isGet() && tokens.hasMoreTokens())
                    {
                        // The verb is checked before the token count here, the reverse of
                        // checkOutNextQS. With && both must be true before the scanned code is
                        // consumed, so the outcome is the same either way.
                        responseMessage = checkOutByBarCode(requestMessage, store, terminal, tokens.nextToken());
                    }
                }
                break;

                case "withPayments":
                {
                    if (requestMessage.isGet())
                    {
                        // This is the only list call whose first argument is null and whose second
                        // argument is true. Its last two flags are both true, as in "mergeable".
                        responseMessage = orderList(requestMessage, store, null, true, false, true, true);
                    }
                }
                break;

                // Unlike every other top-level keyword, reprintLast has no verb check, so GET,
                // POST, PUT and DELETE all reach reprintLast the same way.
                case "reprintLast":
                    responseMessage = reprintLast(requestMessage, store, terminal);
                    break;

                case "mergeable":
                {
                    if (requestMessage.isGet())
                    {
                        // Shares its last two true flags with withPayments. It differs in passing
                        // false, false where withPayments passes null, true.
                        responseMessage = orderList(requestMessage, store, false, false, false, true, true);
                    }
                }
                break;

                default:
                {
                    // Any first token that matches no keyword is used as orderId. With no second
                    // token, the request addresses the order itself through the GET, PUT and
                    // DELETE branches at the end. Otherwise the next token names an action on that
                    // order.
                    if (tokens.hasMoreElements())
                    {
                        // Get sub-resource
                        String action = tokens.nextToken();

                        // This is the action switch for a single order. An action token that
                        // matches no case leaves the response null. For example, tokens "42" then
                        // "print" on a POST reach printOrder with orderId "42" and true as its
                        // last argument.
                        switch (action)
                        {
                            case "printKitchenInstruction":
                            {
                                // This route accepts only POST. orderId is passed on as the raw
                                // token string, because this router never parses or checks the
                                // id's format.
                                if (requestMessage.isPost())
                                {
                                    responseMessage = printKitchenInstruction(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "archived":
                            {
                                // With no token after "archived", a GET returns the archived
                                // order. With a third token, only "print" (POST), "printPayment"
                                // (POST) and "paymentInfo" (GET) do anything. Any other word, such
                                // as "foo", matches no branch and the response stays null.
                                if (tokens.hasMoreTokens())
                                {
                                    // Reads exactly one more token. Anything after it is never
                                    // examined, so "print" followed by extra segments still
                                    // prints.
                                    String archivedAction = tokens.nextToken();

                                    if (archivedAction.equals("print"))
                                    {
                                        if (requestMessage.isPost())
                                        {
                                            responseMessage = printArchivedOrder(requestMessage, store, terminal, orderId);
                                        }
                                    }
                                    else if (archivedAction.equals("printPayment"))
                                    {
                                        if (requestMessage.isPost())
                                        {
                                            responseMessage = printArchivedPayment(requestMessage, store, terminal, orderId);
                                        }
                                    }
                                    else if (archivedAction.equals("paymentInfo"))
                                    {
                                        if (requestMessage.isGet())
                                        {
                                            responseMessage = getArchivedPaymentInfo(requestMessage, store, orderId);
                                        }
                                    }

                                }
                                else
                                {
                                    if (requestMessage.isGet())
                                    {
                                        responseMessage = getArchivedOrder(requestMessage, store, orderId);
                                    }
                                }
                            }
                            break;

                            //==========================================
                            // SELECTIONS
                            //==========================================

                            case "selection":
                            {
                                // With no token after "selection", a POST adds a new selection to
                                // the order. Otherwise the next token is either the literal
                                // "properties" or a selection id, which must be followed by a word
                                // naming the operation.
                                if (tokens.hasMoreElements())
                                {
                                    String selectionId = tokens.nextToken();

                                    // "properties" is tested before the token is treated as an id,
                                    // so a selection whose id is literally "properties" always
                                    // routes to getSelectionsMenu. That call accepts POST and
                                    // passes null for its last two arguments.
                                    if (selectionId.equals("properties"))
                                    {
                                        if (requestMessage.isPost())
                                        {
                                            responseMessage = getSelectionsMenu(requestMessage, store, orderId, null, null);
                                        }
                                    }
                                    else if (tokens.hasMoreElements())
                                    {
                                        // This branch is reached only when a fourth token exists.
                                        // A bare selection id with nothing after it matches
                                        // neither branch above, so the request returns null.
                                        String sub = tokens.nextToken();
                                        // These cases follow two patterns. selection, comment,
                                        // isSingleSelect, duplicate, finalize and canComment need
                                        // no further token and reject a trailing one. quantity,
                                        // weight, weightManual, price, multiply, print and
                                        // redeemLoyalty read one value token and ignore anything
                                        // after it.
                                        switch (sub)
                                        {
                                            case "selection":
                                            {
                                                // This guard makes the route exact. Tokens "42",
                                                // "selection", "7", "selection" on a PUT reach
                                                // addRemoveSelections. Adding one more token after
                                                // the second "selection" makes the guard fail, and
                                                // the response is null.
                                                if (!tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isPut())
                                                    {
                                                        responseMessage = addRemoveSelections(requestMessage, store, terminal, orderId, selectionId);
                                                    }
                                                }
                                            }
                                            break;

                                            case "quantity":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        // The value token is passed as an unparsed String.
                                                        // For example, tokens "42", "selection", "7",
                                                        // "quantity", "3" on a GET pass "3" as the last
                                                        // argument.
                                                        responseMessage = quantitySelection(requestMessage, store, terminal, orderId, selectionId, tokens.nextToken());
                                                    }
                                                }
                                            }
                                            break;

                                            case "weight":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        // weight and weightManual call the same
                                                        // weightSelection handler and differ only in the
                                                        // final boolean. It is false here and true in the
                                                        // weightManual case below.
                                                        responseMessage = weightSelection(requestMessage, store, terminal, orderId, selectionId, tokens.nextToken(), false);
                                                    }
                                                }
                                            }
                                            break;

                                            case "weightManual":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = weightSelection(requestMessage, store, terminal, orderId, selectionId, tokens.nextToken(), true);
                                                    }
                                                }
                                            }
                                            break;

                                            case "price":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        // price and multiply follow the same pattern as
                                                        // quantity. Each needs a GET and one value token,
                                                        // which is passed on unparsed while later tokens are
                                                        // ignored.
                                                        responseMessage = priceSelection(requestMessage, store, terminal, orderId, selectionId, tokens.nextToken());
                                                    }
                                                }
                                            }
                                            break;

                                            case "multiply":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = multiplySelection(requestMessage, store, terminal, orderId, selectionId, tokens.nextToken());
                                                    }
                                                }
                                            }
                                            break;

                                            case "comment":
                                            {
                                                if (!tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isPut())
                                                    {
                                                        // Comment is one of the PUT-only selection routes.
                                                        // Like "selection", it refuses any trailing token,
                                                        // so the request body carries whatever the handler
                                                        // needs.
                                                        responseMessage = commentSelection(requestMessage, store, terminal, orderId, selectionId);
                                                    }
                                                }
                                            }
                                            break;

                                            case "isSingleSelect":
                                            {
                                                if (!tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = isSingleSelect(requestMessage, store, terminal, orderId, selectionId);
                                                    }
                                                }
                                            }
                                            break;

                                            // The selection-level print answers GET and takes a
                                            // value token. The order-level "print" action answers
                                            // POST and takes no value.
                                            case "print":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = printSelection(requestMessage, store, terminal, orderId, selectionId, tokens.nextToken());
                                                    }
                                                }
                                            }
                                            break;

                                            // duplicate, finalize, canComment and isSingleSelect
                                            // are all GET-only. Each needs the operation word to
                                            // be the last token.
                                            case "duplicate":
                                            {
                                                if (!tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = duplicateSelection(requestMessage, store, terminal, orderId, selectionId);
                                                    }
                                                }
                                            }
                                            break;

                                            case "finalize":
                                            {
                                                if (!tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = finalizeSelection(requestMessage, store, terminal, orderId, selectionId);
                                                    }
                                                }
                                            }
                                            break;

                                            case "canComment":
                                            {
                                                if (!tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = canComment(requestMessage, store, terminal, orderId, selectionId);
                                                    }
                                                }
                                            }
                                            break;

                                            case "redeemLoyalty":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        // redeemLoyalty reads one value token on GET, like
                                                        // quantity. The selection id and that token are both
                                                        // passed through as strings.
                                                        responseMessage = redeemLoyaltySelection(requestMessage, store, terminal, orderId, selectionId, tokens.nextToken());
                                                    }
                                                }
                                            }
                                            break;

                                            //--Selection Side Properties

                                            case "sideSelection":
                                            {
                                                // A side selection needs its own id after
                                                // "sideSelection", optionally followed by one
                                                // operation word. With no id the case does nothing
                                                // and the response stays null.
                                                if (tokens.hasMoreElements())
                                                {
                                                    String sideId = tokens.nextToken();
                                                    // sub is reused from the enclosing level and still
                                                    // holds "sideSelection" at this point. It is reset
                                                    // to null so a missing operation word can be
                                                    // detected below. Without the reset, the bare-id
                                                    // DELETE route could never be taken, because the old
                                                    // value would go to the switch and match none of its
                                                    // cases.
                                                    sub = null;

                                                    if (tokens.hasMoreElements())
                                                    {
                                                        sub = tokens.nextToken();
                                                    }

                                                    // With no operation word, only DELETE acts. It calls
                                                    // decrementSideSelection with true and null, while
                                                    // the explicit "decrement" word passes false and 1.
                                                    // Any other verb on a bare side id returns null.
                                                    if (sub == null)
                                                    {
                                                        if (requestMessage.isDelete())
                                                        {
                                                            responseMessage = decrementSideSelection(requestMessage, store, terminal, orderId, selectionId, sideId, true, null);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // The operation words are properties (GET, must be
                                                        // the last token), increment (GET), quantity (GET
                                                        // plus a value) and decrement (DELETE). increment
                                                        // and decrement do not check for trailing tokens.
                                                        // Any other word leaves the response null.
                                                        switch (sub)
                                                        {
                                                            case "properties":
                                                            {
                                                                if (!tokens.hasMoreElements())
                                                                {
                                                                    if (requestMessage.isGet())
                                                                    {
                                                                        responseMessage = getSideSelectionMenu(requestMessage, store, orderId, null, selectionId, sideId);
                                                                    }
                                                                }
                                                            }
                                                            break;

                                                            case "increment":
                                                            {
                                                                if (requestMessage.isGet())
                                                                {
                                                                    // increment uses GET while the matching decrement
                                                                    // below uses DELETE. Both pass a fixed count of 1
                                                                    // instead of reading one from the path.
                                                                    responseMessage = incrementSideSelection(requestMessage, store, terminal, orderId, selectionId, sideId, 1);
                                                                }
                                                            }
                                                            break;

                                                            case "quantity":
                                                            {
                                                                if (tokens.hasMoreElements())
                                                                {
                                                                    if (requestMessage.isGet())
                                                                    {
                                                                        responseMessage = quantitySideSelection(requestMessage, store, terminal, orderId, selectionId, sideId, tokens.nextToken());
                                                                    }
                                                                }
                                                            }
                                                            break;

                                                            case "decrement":
                                                            {
                                                                if (requestMessage.isDelete())
                                                                {
                                                                    responseMessage = decrementSideSelection(requestMessage, store, terminal, orderId, selectionId, sideId, false, 1);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            break;

                                            //--Selection Ingredient Properties

                                            case "ingredient":
                                            {
                                                // An ingredient needs an id and a following word.
                                                // With only the id, sub stays null after the reset
                                                // below, nothing is called and the response is null.
                                                if (tokens.hasMoreElements())
                                                {
                                                    String ingredientId = tokens.nextToken();
                                                    // As with sideSelection, sub is cleared so a
                                                    // leftover "ingredient" cannot be mistaken for the
                                                    // word after the ingredient id.
                                                    sub = null;

                                                    if (tokens.hasMoreElements())
                                                    {
                                                        sub = tokens.nextToken();
                                                    }

                                                    if (sub != null)
                                                    {
                                                        // Only "menu" with GET goes to modifyIngredientMenu.
                                                        // Every other combination goes to addIngredient with
                                                        // the word as its last argument and no verb check,
                                                        // including "menu" with POST. For example, tokens
                                                        // "ingredient", "5", "menu" on a POST call
                                                        // addIngredient with "menu".
                                                        if (sub.equals("menu") && requestMessage.isGet())
                                                        {
                                                            responseMessage = modifyIngredientMenu(requestMessage, store, orderId, selectionId, ingredientId);
                                                        }
                                                        else
                                                        {
                                                            responseMessage = addIngredient(requestMessage, store, orderId, selectionId, ingredientId, sub);
                                                        }
                                                    }
                                                }
                                            }
                                            break;

                                            //--Selection Preparation group

                                            case "preparationGroup":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        // The preparation group id is read only on GET. For
                                                        // any other verb the token stays unread and the
                                                        // response is null.
                                                        responseMessage = getSelectionPreparationGroup(requestMessage, store, orderId, selectionId, tokens.nextToken());
                                                    }
                                                }
                                            }
                                            break;

                                            case "preparation":
                                            {
                                                // With a value token, GET looks up the preparation
                                                // group for that preparation. With no token, PUT
                                                // calls addRemovePreparations, which, unlike the
                                                // lookups, also receives the terminal.
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = getSelectionPreparationGroupByPreparation(requestMessage, store, orderId, selectionId, tokens.nextToken());
                                                    }
                                                }
                                                else if (requestMessage.isPut())
                                                {
                                                    responseMessage = addRemovePreparations(requestMessage, store, terminal, orderId, selectionId);
                                                }
                                            }
                                            break;

                                            //--Selection Combo Group

                                            case "comboGroup":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        // comboGroup and additionalIngredient both take one
                                                        // value token on GET and pass the store, order and
                                                        // selection ids without the terminal.
                                                        responseMessage = getSelectionComboGroup(requestMessage, store, orderId, selectionId, tokens.nextToken());
                                                    }
                                                }
                                            }
                                            break;

                                            //--Selection Additional Ingredient

                                            case "additionalIngredient":
                                            {
                                                if (tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = addAdditionalIngredient(requestMessage, store, orderId, selectionId, tokens.nextToken());
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    // Add new Selection
                                    if (requestMessage.isPost())
                                    {
                                        // This is reached only when nothing follows "selection". A
                                        // POST adds a selection; other verbs return null.
                                        responseMessage = addSelection(requestMessage, store, terminal, orderId);
                                    }
                                }
                            }
                            break;

                            case "paymentTypes":
                            {
                                if (requestMessage.isGet())
                                {
                                    // paymentTypes (GET) and paymentType (POST) do not receive
                                    // orderId. Here the order id token only decides that control
                                    // reaches the action switch.
                                    responseMessage = getPaymentTypes(requestMessage, store, terminal);
                                }
                            }
                            break;

                            case "paymentType":
                            {
                                if (requestMessage.isPost())
                                {
                                    responseMessage = selectPaymentType(requestMessage, store, terminal);
                                }
                            }
                            break;

                            case "paymentInfo":
                            {
                                if (requestMessage.isGet())
                                {
                                    // Unlike the two payment-type routes, paymentInfo passes
                                    // orderId as well as the terminal.
                                    responseMessage = getPaymentInfo(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "payCash":
                            {
                                // payCash has no verb check. The optional token after "payCash" is
                                // passed if present, or null if absent, so both forms reach the
                                // handler.
                                responseMessage = payCash(requestMessage, store, terminal, orderId, tokens.hasMoreElements() ? tokens.nextToken() : null);
                            }
                            break;

                            case "payCreditAutoProcess":
                            {
                                if (requestMessage.isPost())
                                {
                                    responseMessage = payCreditAutoProcess(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "seatInfo":
                            {
                                if (requestMessage.isPost())
                                {
                                    // seatInfo accepts POST and, like paymentTypes, does not
                                    // receive orderId.
                                    responseMessage = getSeatInfo(requestMessage, store, terminal);
                                }
                            }
                            break;

                            case "seat":
                            {
                                if (tokens.hasMoreElements())
                                {
                                    if (requestMessage.isPut())
                                    {
                                        // seat and hold both need PUT and a value token, which is
                                        // passed unparsed to setSeatSelections or
                                        // setHoldSelections.
                                        responseMessage = setSeatSelections(requestMessage, store, terminal, orderId, tokens.nextToken());
                                    }
                                }
                            }
                            break;

                            case "hold":
                            {
                                if (tokens.hasMoreElements())
                                {
                                    if (requestMessage.isPut())
                                    {
                                        responseMessage = setHoldSelections(requestMessage, store, terminal, orderId, tokens.nextToken());
                                    }
                                }
                            }
                            break;

                            case "fromServer":
                            {
                                if (requestMessage.isGet())
                                {
                                    // fromServer passes only the store and orderId, with no
                                    // terminal.
                                    responseMessage = getOrderFromServer(requestMessage, store, orderId);
                                }
                            }
                            break;

                            case "writeOrderToServer":
                            {
                                if (requestMessage.isGet() || requestMessage.isPost())
                                {
                                    // A new Status is created for each request and passed to
                                    // writeOrderToServer. The branch then reads isSuccess on that
                                    // same object to decide what to return.
                                    Status status = new Status();
                                    CustomerOrder customerOrder = writeOrderToServer(requestMessage, store, terminal, orderId, status);

                                    // On success the returned CustomerOrder is wrapped in an Order
                                    // built with the store and the order backup manager. On
                                    // failure the Status object itself becomes the response body.
                                    // writeOrder below follows the same two-way pattern.
                                    if (status.isSuccess())
                                    {
                                        responseMessage = Application.generateResponseMessage(requestMessage, new Order(store, customerOrder, Manager.getOrderBackupManager()));
                                    }
                                    else
                                    {
                                        responseMessage = Application.generateResponseMessage(requestMessage, status);
                                    }
                                }
                            }
                            break;

                            case "writeOrder":
                            {
                                if (requestMessage.isGet() || requestMessage.isPost())
                                {
                                    Status status = new Status();
                                    // Works exactly like writeOrderToServer above, with its own
                                    // Status, but calls writeOrder. It also accepts either GET or
                                    // POST.
                                    CustomerOrder customerOrder = writeOrder(requestMessage, store, terminal, orderId, status);

                                    if (status.isSuccess())
                                    {
                                        responseMessage = Application.generateResponseMessage(requestMessage, new Order(store, customerOrder, Manager.getOrderBackupManager()));
                                    }
                                    else
                                    {
                                        responseMessage = Application.generateResponseMessage(requestMessage, status);
                                    }
                                }
                            }
                            break;

                            case "print":
                            {
                                if (requestMessage.isPost())
                                {
                                    // The order-level print passes true as the final flag.
                                    // printPayment and printBySeat are POST-only siblings, and
                                    // printBySeat calls printBySeats.
                                    responseMessage = printOrder(requestMessage, store, terminal, orderId, true);
                                }
                            }
                            break;

                            case "printPayment":
                            {
                                if (requestMessage.isPost())
                                {
                                    responseMessage = printPayment(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "printBySeat":
                            {
                                if (requestMessage.isPost())
                                {
                                    responseMessage = printBySeats(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "checkIn":
                            {
                                if (requestMessage.isGet() || requestMessage.isPost())
                                {
                                    // checkIn is one of the few actions that accept both GET and
                                    // POST. Both verbs reach the same call.
                                    responseMessage = checkIn(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            //==========================================
                            // General Order request Parameters
                            //==========================================

                            case "isSendable":
                            {
                                if (requestMessage.isGet())
                                {
                                    // isSendable is a GET query on the order and needs no further
                                    // tokens.
                                    responseMessage = isSendable(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "increment":
                            {
                                if (requestMessage.isPut())
                                {
                                    // increment (PUT) passes the terminal to incrementSelections.
                                    // decrement below uses DELETE and calls decrementSelections
                                    // without the terminal.
                                    responseMessage = incrementSelections(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "decrement":
                            {
                                if (requestMessage.isDelete())
                                {
                                    responseMessage = decrementSelections(requestMessage, store, orderId);
                                }
                            }
                            break;

                            case "close":
                            {
                                if (requestMessage.isGet())
                                {
                                    // close answers only GET and passes the terminal along with
                                    // the order id.
                                    responseMessage = close(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "cancel":
                            {
                                // The per-order cancel has no verb check, so any method cancels
                                // through the orderId overload. The top-level "cancel" keyword
                                // answers only GET.
                                responseMessage = cancel(requestMessage, store, terminal, orderId);
                            }
                            break;

                            case "indefiniteHold":
                            {
                                if (requestMessage.isPut())
                                {
                                    // indefiniteHold and toggleFireHold both need PUT and call
                                    // toggleFireHoldSelections. They differ only in the boolean,
                                    // which is true here and false for toggleFireHold.
                                    responseMessage = toggleFireHoldSelections(requestMessage, store, terminal, orderId, true);
                                }
                            }
                            break;

                            case "toggleFireHold":
                            {
                                if (requestMessage.isPut())
                                {
                                    responseMessage = toggleFireHoldSelections(requestMessage, store, terminal, orderId, false);
                                }
                            }
                            break;

                            case "split":
                            {
                                if (tokens.hasMoreElements())
                                {
                                    // The split action word is read before the verb is checked, so
                                    // a non-POST request consumes it and then returns null.
                                    String splitAction = tokens.nextToken();

                                    if (requestMessage.isPost())
                                    {
                                        // Each split word maps to one pair of flags. "validate"
                                        // gives true, false; "send" gives false, false; "print"
                                        // gives false, true. Any other word on a POST matches
                                        // nothing and returns null.
                                        if (splitAction.equals("validate"))
                                        {
                                            responseMessage = splitOrder(requestMessage, store, terminal, orderId, true, false);
                                        }
                                        else
                                        {
                                            if (splitAction.equals("send"))
                                            {
                                                responseMessage = splitOrder(requestMessage, store, terminal, orderId, false, false);
                                            }
                                            else if (splitAction.equals("print"))
                                            {
                                                responseMessage = splitOrder(requestMessage, store, terminal, orderId, false, true);
                                            }
                                        }
                                    }
                                }
                            }
                            break;

                            case "increasePrice":
                            {
                                if (tokens.hasMoreTokens())
                                {
                                    if (requestMessage.isGet())
                                    {
                                        // increasePrice needs GET and one value token, which is
                                        // passed as a string with the store and orderId but no
                                        // terminal.
                                        responseMessage = increasePrice(requestMessage, store, orderId, tokens.nextToken());
                                    }
                                }
                            }
                            break;

                            case "taxExempt":
                            {
                                // With a value token, only PUT calls taxExemptSelections. Without
                                // one, GET, POST and DELETE each call a different handler. A PUT
                                // without a value, or a GET with one, returns null.
                                if (tokens.hasMoreElements())
                                {
                                    if (requestMessage.isPut())
                                    {
                                        responseMessage = taxExemptSelections(requestMessage, store, orderId, tokens.nextToken());
                                    }
                                }
                                else
                                {
                                    if (requestMessage.isGet())
                                    {
                                        responseMessage = getOrderTaxes(requestMessage, store, terminal, orderId);
                                    }
                                    else if (requestMessage.isPost())
                                    {
                                        responseMessage = getSelectionTaxes(requestMessage, store, orderId);
                                    }
                                    else if (requestMessage.isDelete())
                                    {
                                        responseMessage = removeTaxExemptSelections(requestMessage, store, orderId);
                                    }
                                }
                            }
                            break;

                            case "toolsMenu":
                            {
                                if (requestMessage.isGet())
                                {
                                    responseMessage = getToolsMenu(requestMessage, store, orderId);
                                }
                            }
                            break;

                            case "clear":
                            {
                                if (requestMessage.isGet())
                                {
                                    responseMessage = clear(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "charity":
                            {
                                // With no charity id, GET lists charities. With an id, a second
                                // token must follow and the verb must be GET before addDonation is
                                // called; an id alone returns null.
                                if (tokens.hasMoreElements())
                                {
                                    String charityId = tokens.nextToken();

                                    if (tokens.hasMoreTokens())
                                    {
                                        if (requestMessage.isGet())
                                        {
                                            responseMessage = addDonation(requestMessage, store, terminal, orderId, charityId, tokens.nextToken());
                                            // This break leaves the action switch directly.
                                            // Nothing else runs between here and the switch's own
                                            // break, so the result is the same as falling through.
                                            break;
                                        }
                                    }

                                }
                                else
                                {
                                    if (requestMessage.isGet())
                                    {
                                        responseMessage = getCharities(requestMessage, store, orderId);
                                    }
                                }
                            }
                            break;

                            case "reOrder":
                            {
                                if (tokens.hasMoreTokens() && requestMessage.isGet())
                                {
                                    // reOrder needs one value token. The token is read only after
                                    // both the count and verb checks pass, as in the top-level
                                    // value routes.
                                    responseMessage = reOrder(requestMessage, store, terminal, orderId, tokens.nextToken());
                                }
                            }
                            break;

                            case "checkOut":
                            {
                                if (requestMessage.isGet())
                                {
                                    // checkOut and checkOutNoReOpen below call the same handler
                                    // with false and true respectively. Both accept GET only.
                                    responseMessage = checkOut(requestMessage, store, terminal, orderId, false);
                                }
                            }
                            break;

                            case "deposit":
                            {
                                if (requestMessage.isPost())
                                {
                                    responseMessage = addDeposit(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "checkOutNewOrder":
                            {
                                if (requestMessage.isGet())
                                {
                                    // This per-order checkOutNewOrder uses GET and passes orderId.
                                    // The top-level "checkOut" keyword uses POST and calls the
                                    // order-less overload.
                                    responseMessage = checkOutNewOrder(requestMessage, store, terminal, orderId);
                                }
                            }
                            break;

                            case "checkOutNoReOpen":
                            {
                                if (requestMessage.isGet())
                                {
                                    responseMessage = checkOut(requestMessage, store, terminal, orderId, true);
                                }
                            }
                            break;
                            case "isUpdated": {
                                if (requestMessage.isGet()) {
                                    // isUpdated receives only the request and orderId, not the
                                    // store or terminal.
                                    responseMessage = isUpdated(requestMessage, orderId);
                                }
                            } break;

                            case "properties":
                            {
                                if (requestMessage.isGet())
                                {
                                    // properties returns the order's properties menu on GET, with
                                    // no further tokens read.
                                    responseMessage = getOrderPropertiesMenu(requestMessage, store, orderId);
                                }
                            }
                            break;

                            case "move":
                            {
                                // move needs at least a zone name and a table name. A zone name
                                // alone, or no token at all, leaves the response null.
                                if (tokens.hasMoreElements())
                                {
                                    String zoneName = tokens.nextToken();

                                    if (tokens.hasMoreTokens())
                                    {
                                        String tableName = tokens.nextToken();

                                        // Both branches need GET. With a third token, the
                                        // seven-argument moveOrder receives it. Without one, the
                                        // six-argument overload is used. For a non-GET request the
                                        // extra token is never read and the response stays null.
                                        if (tokens.hasMoreTokens() && requestMessage.isGet())
                                        {
                                            responseMessage = moveOrder(requestMessage, store, terminal, orderId, zoneName, tableName, tokens.nextToken());
                                        }
                                        else if (requestMessage.isGet())
                                        {
                                            responseMessage = moveOrder(requestMessage, store, terminal, orderId, zoneName, tableName);
                                        }
                                    }

                                }
                            }
                            break;

                            case "merge":
                            {
                                if (tokens.hasMoreElements())
                                {
                                    if (requestMessage.isGet())
                                    {
                                        // merge needs GET and the token that follows, which is
                                        // passed as the last argument of mergeOrder.
                                        responseMessage = mergeOrder(requestMessage, store, terminal, orderId, tokens.nextToken());
                                    }
                                }
                            }
                            break;

                            case "discount":
                            {
                                // With a discount token, POST adds it (this call also gets the
                                // terminal) and DELETE removes it; other verbs return null. With
                                // no token, GET lists the order's discounts.
                                if (tokens.hasMoreElements())
                                {
                                    if (requestMessage.isPost())
                                    {
                                        responseMessage = addOrderDiscount(requestMessage, store, terminal, orderId, tokens.nextToken());
                                    }
                                    else if (requestMessage.isDelete())
                                    {
                                        responseMessage = removeOrderDiscount(requestMessage, store, orderId, tokens.nextToken());
                                    }
                                }
                                else
                                {
                                    if (requestMessage.isGet())
                                    {
                                        responseMessage = getOrderDiscounts(requestMessage, store, orderId);
                                    }
                                }
                            }
                            break;

                            case "comp":
                            {
                                // A comp id of "open" needs one more token and PUT, and calls the
                                // handler with a null comp id and that token. Any other id on PUT
                                // is passed as the comp id with a null fifth argument.
                                if (tokens.hasMoreElements())
                                {
                                    String compId = tokens.nextToken();

                                    if (compId.equals("open"))
                                    {
                                        if (tokens.hasMoreElements())
                                        {
                                            if (requestMessage.isPut())
                                            {
                                                responseMessage = addRemoveOrderSelectionsComp(requestMessage, store, orderId, null, tokens.nextToken());
                                            }
                                        }
                                    }
                                    else if (requestMessage.isPut())
                                    {
                                        responseMessage = addRemoveOrderSelectionsComp(requestMessage, store, orderId, compId, null);
                                    }
                                }
                                else
                                {
                                    // With no comp token, GET lists comps and POST calls
                                    // getOrderSelectionsComps. DELETE calls
                                    // addRemoveOrderSelectionsComp with both id arguments null.
                                    if (requestMessage.isGet())
                                    {
                                        responseMessage = getOrderComps(requestMessage, store, orderId);
                                    }
                                    else if (requestMessage.isPost())
                                    {
                                        responseMessage = getOrderSelectionsComps(requestMessage, store, orderId);
                                    }
                                    else if (requestMessage.isDelete())
                                    {
                                        responseMessage = addRemoveOrderSelectionsComp(requestMessage, store, orderId, null, null);
                                    }
                                }
                            }
                            break;

                            case "course":
                            {
                                if (tokens.hasMoreElements())
                                {
                                    if (requestMessage.isPut())
                                    {
                                        // course needs PUT and a value token, which is passed with
                                        // the terminal to setCourseSelections.
                                        responseMessage = setCourseSelections(requestMessage, store, terminal, orderId, tokens.nextToken());
                                    }
                                }
                            }
                            break;

                            case "deliveryCharge": {
                                if (tokens.hasMoreElements()) {
                                    // The first token after deliveryCharge is read as fee and
                                    // passed through as a string. What happens next depends on
                                    // whether another token follows it.
                                    String fee = tokens.nextToken();
                                    if(tokens.hasMoreTokens()) {
                                        // nextToken is consumed inside the test, so the word after
                                        // fee is used up even when it is not "zone". Only "zone"
                                        // followed by a zone id calls addDeliveryCharge, and this
                                        // path does not check the verb.
                                        if(tokens.nextToken().equals("zone") && tokens.hasMoreTokens()) {
                                            String zoneId = tokens.nextToken();
                                            responseMessage = addDeliveryCharge(requestMessage, store, terminal, orderId, fee, zoneId);
                                        }
                                    } else if(requestMessage.isGet()) {
                                        // When fee is the last token, only GET adds the charge,
                                        // with a null zone id.
                                        responseMessage = addDeliveryCharge(requestMessage, store, terminal, orderId, fee, null);
                                    }
                                }
                            }; break;
                            case "recipeGroup":
                            {
                                // A recipe group needs an id and an operation word. With only the
                                // id, no case runs and the response is null.
                                if (tokens.hasMoreElements())
                                {
                                    String groupId = tokens.nextToken();

                                    if (tokens.hasMoreElements())
                                    {
                                        String sub = tokens.nextToken();

                                        switch (sub)
                                        {
                                            // properties (GET), increment (GET) and decrement
                                            // (DELETE) each need the operation word to be the last
                                            // token. The "taxExempt" and "comp" cases below read
                                            // optional further tokens.
                                            case "properties":
                                            {
                                                if (!tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = getRecipeGroupSelectionMenu(requestMessage, store, orderId, groupId);
                                                    }
                                                }
                                            }
                                            break;

                                            case "increment":
                                            {
                                                if (!tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = incrementRecipeGroupSelection(requestMessage, store, terminal, orderId, groupId);
                                                    }
                                                }
                                            }
                                            break;

                                            case "decrement":
                                            {
                                                if (!tokens.hasMoreElements())
                                                {
                                                    if (requestMessage.isDelete())
                                                    {
                                                        responseMessage = decrementRecipeGroupSelection(requestMessage, store, orderId, groupId);
                                                    }
                                                }
                                            }
                                            break;

                                            case "taxExempt":
                                            {
                                                // Here a GET with a value token applies the tax
                                                // exemption, while the order-level taxExempt route
                                                // uses PUT for that. A GET with no token fetches the
                                                // group's taxes, and DELETE removes the exemption.
                                                if (requestMessage.isGet())
                                                {
                                                    if (tokens.hasMoreElements())
                                                    {
                                                        responseMessage = taxExemptRecipeGroupSelection(requestMessage, store, orderId, groupId, tokens.nextToken());
                                                    }
                                                    else
                                                    {
                                                        responseMessage = getRecipeGroupSelectionTaxes(requestMessage, store, orderId, groupId);
                                                    }
                                                }
                                                else if (requestMessage.isDelete())
                                                {
                                                    responseMessage = removeTaxExemptRecipeGroupSelection(requestMessage, store, orderId, groupId);
                                                }
                                            }
                                            break;

                                            case "comp":
                                            {
                                                // Follows the order-level comp routing and adds
                                                // groupId as the last argument. It has no POST
                                                // branch, so a POST with no comp token returns null.
                                                if (tokens.hasMoreElements())
                                                {
                                                    String compId = tokens.nextToken();

                                                    if (compId.equals("open"))
                                                    {
                                                        if (tokens.hasMoreElements())
                                                        {
                                                            if (requestMessage.isPut())
                                                            {
                                                                responseMessage = addRemoveOrderRecipeGroupSelectionComp(requestMessage, store, orderId, null, tokens.nextToken(), groupId);
                                                            }
                                                        }
                                                    }
                                                    else if (requestMessage.isPut())
                                                    {
                                                        responseMessage = addRemoveOrderRecipeGroupSelectionComp(requestMessage, store, orderId, compId, null, groupId);
                                                    }
                                                }
                                                else
                                                {
                                                    if (requestMessage.isGet())
                                                    {
                                                        responseMessage = getOrderRecipeGroupComps(requestMessage, store, orderId, groupId);
                                                    }
                                                    else if (requestMessage.isDelete())
                                                    {
                                                        responseMessage = addRemoveOrderRecipeGroupSelectionComp(requestMessage, store, orderId, null, null, groupId);
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                    else
                    {
                        // This runs only when the order id is the last token. GET reads the order,
                        // PUT updates it, and DELETE calls removeSelections with the terminal.
                        // POST on a bare order id returns null.
                        if (requestMessage.isGet())
                        {
                            responseMessage = getOrder(requestMessage, store, orderId);
                        }
                        else if (requestMessage.isPut())
                        {
                            responseMessage = updateOrder(requestMessage, store, terminal, orderId);
                        }
                        else if (requestMessage.isDelete())
                        {
                            responseMessage = removeSelections(requestMessage, store, terminal, orderId);
                        }
                    }
                }
                break;
            }
        }
        else
        {
            // With no tokens at all, a GET returns the order list with null, null, false, false,
            // false. Every other verb returns null.
            if (requestMessage.isGet())
            {
                responseMessage = orderList(requestMessage, store, null, null, false, false, false);
            }
        }

        // Returns whatever the single matching branch produced, or null when no branch matched the
        // tokens and verb.
        return responseMessage;
    }

}
