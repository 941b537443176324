/*
 * Routes wine card requests, which arrive as a tokenized path, to handlers that read the card or
 * map in the request body, call RestClient for remote card operations, and wrap each result in a
 * UIResponseEventMessage through Application. handleRequest is the only public entry, and every
 * other method is reached from it; associateUser may also call itself after terminating a card.
 * The lock, unlock, terminate, activate, recharge and associate handlers catch remote failures and
 * return them as error statuses instead of throwing. The user params WINE_EMOTION_OWNER_ID and
 * WINE_EMOTION_CARD_ID link a store user to a card: associateUser sets them, terminate clears
 * them, and getUser and moveSelection read them.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.MainSelection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.touchscreen.wineemotion.CardRequest;
import com.selnoto.touchscreen.wineemotion.Employee;
import com.selnoto.touchscreen.wineemotion.RestClient;
import com.selnoto.touchscreen.wineemotion.TransactionReference;
import com.selnoto.touchscreen.wineemotion.WineEmotionManager;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Holds only static handlers and keeps no state of its own; everything is read from Manager,
 * Configuration, the store and the remote card service at call time.
 */
public class WineemotionRest {

    /**
     * Consumes tokens from st and dispatches on them together with the HTTP method. It returns
     * null whenever the path or the method matches no route, so the caller must treat null as
     * unhandled. For example, card/recharge with GET returns null, because recharge requires POST.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage request, Store store, Terminal terminal, StringTokenizer st) throws Exception {
        UIResponseEventMessage response = null;
        // With no tokens left, nothing matches and the method returns null.
        if (st.hasMoreElements()) {
            String command = st.nextToken();
            switch (command) {
                case "card":
                    if (st.hasMoreElements()) {
                        command = st.nextToken();
                        switch (command) {
                            case "activate":
                                if (st.hasMoreTokens() && (request.isGet() || request.isPost())) {
                                    // Any kind token other than exactly vip is treated as loyalty.
                                    // For example, card/activate/loyalty/42 calls activate with
                                    // vip false and owner id 42, and card/activate/gold/42 does
                                    // the same.
                                    String kind = st.nextToken();
                                    if (st.hasMoreTokens()) {
                                        response = activate(request, store, kind.equals("vip"), st.nextToken());
                                    }
                                }
                                break;
                            case "recharge":
                                if (st.hasMoreTokens() && request.isPost()) {
                                    // The next token is the amount. It is parsed as a long inside
                                    // recharge's try block, so a non-numeric token comes back as
                                    // an error status.
                                    response = recharge(request, store, st.nextToken());
                                }
                                break;
                            case "lock":
                                if (request.isGet()) {
                                    response = lockCard(request, store);
                                }
                                break;
                            case "unlock":
                                if (request.isGet()) {
                                    response = unlockCard(request, store);
                                }
                                break;
                            case "terminate":
                                if (request.isGet()) {
                                    response = terminateCard(request, store);
                                }
                                break;
                            case "associateUser":
                                if (st.hasMoreTokens() && (request.isGet() || request.isPost())) {
                                    // This token is the user's id in the store, and associateUser
                                    // parses it as a long.
                                    response = associateUser(request, store, st.nextToken());
                                }
                                break;
                            case "order":
                                if (st.hasMoreTokens() && request.isPost()) {
                                    // The token between order and moveSelection is consumed and
                                    // ignored. Only card/order/<any>/moveSelection sent with POST
                                    // reaches moveSelection.
                                    st.nextToken();
                                    if (st.hasMoreTokens() && st.nextToken().equals("moveSelection")) {
                                        response = moveSelection(request, store);
                                    }
                                }
                                break;
                            default:
                                // Any other second token is taken as an identifier, but only when
                                // the next token is order and the method is GET, as in
                                // card/123/order. Because of short-circuiting, no token is
                                // consumed when the method is not GET.
                                if (st.hasMoreTokens() && request.isGet() && st.nextToken().equals("order")) {
                                    response = getCardOrder(request, store, command);
                                }
                        }
                    } else if (request.isPost()) {
                        // A bare card path sent with POST returns the printable summary of the
                        // card in the body.
                        response = getCardInfo(request, store);
                    }
                    break;
                case "cardMenu":
                    if (request.isPost()) {
                        response = getCardMenu(request, store);
                    }
            }
        }
        return response;
    }

    /**
     * Builds the action buttons for the card in the request body, and each button's URL leads back
     * into a route in handleRequest. A card of kind 1 gets activation buttons, kinds 3 and 4 get
     * management buttons, and any other kind gets an empty list.
     */
    private static UIResponseEventMessage getCardMenu(UIRequestEventMessage request, Store store) throws Exception {
        UIResponseEventMessage response;
        if (request.getMappable() instanceof com.selnoto.touchscreen.wineemotion.Card) {
            com.selnoto.touchscreen.wineemotion.Card card = (com.selnoto.touchscreen.wineemotion.Card)request.getMappable();
            ResourceBundle resources = ResourceBundle.getInstance(Manager.getUser().getLocale());
            ArrayList<Mappable> buttons = new ArrayList<>();
            if (card.getKind().equals("1")) {
                // Each activation button appears only when its store param parses as true. A
                // missing param parses as false, which hides the button.
                if(Boolean.parseBoolean(store.getParam("WINE_EMOTION_VIP"))) {
                    // The owner id becomes the last path token, which handleRequest passes to
                    // activate as ownerId.
                    Button vipButton = new Button("VIP", "VIP", null, "POST", "http://localhost/rest/internal/ui/wineemotion/card/activate/vip/" + card.getOwnerId());
                    vipButton.setDisabled(Selnoto.isDemoMode());
                    buttons.add(vipButton);
                }
                if(Boolean.parseBoolean(store.getParam("WINE_EMOTION_LOYALTY"))) {
                    Button loyaltyButton = new Button("LOYALTY", "LOYALTY", null, "POST", "http://localhost/rest/internal/ui/wineemotion/card/activate/loyalty/" + card.getOwnerId());
                    loyaltyButton.setDisabled(Selnoto.isDemoMode());
                    buttons.add(loyaltyButton);
                }
            } else if (card.getKind().equals("4") || card.getKind().equals("3")) {
                // Kinds 4 and 3 are what activate creates for VIP and loyalty. Adding balance is
                // offered only while no order is open and only on kind 3 cards.
                if (Manager.getOrderManager().getOrder() == null && !card.getKind().equals("4")) {
                    Button addBalanceButton = new Button("WINE_EMOTION_ADD_BALANCE", resources.getString("WINE_EMOTION_ADD_BALANCE").toUpperCase(), null, "POST", "http://localhost/rest/internal/ui/wineemotion/card/recharge");
                    addBalanceButton.setDisabled(Selnoto.isDemoMode());
                    buttons.add(addBalanceButton);
                }
                Button getBalanceButton = new Button("WINE_EMOTION_GET_BALANCE", resources.getString("WINE_EMOTION_GET_BALANCE").toUpperCase(), null, "POST", "http://localhost/rest/internal/ui/wineemotion/card");
                getBalanceButton.setDisabled(Selnoto.isDemoMode());
                buttons.add(getBalanceButton);

                Button lockButton = new Button("WINE_EMOTION_LOCK", resources.getString("WINE_EMOTION_LOCK").toUpperCase(), null, "GET", "http://localhost/rest/internal/ui/wineemotion/card/lock");
                // Lock is enabled only when locked is "0", and unlock only when it is "1", so any
                // other value disables both. Unlike the other buttons, these two ignore demo mode.
                lockButton.setDisabled(!card.getLocked().equals("0"));
                buttons.add(lockButton);
                Button unlockButton = new Button("WINE_EMOTION_UNLOCK", resources.getString("WINE_EMOTION_UNLOCK").toUpperCase(), null, "GET", "http://localhost/rest/internal/ui/wineemotion/card/unlock");
                unlockButton.setDisabled(!card.getLocked().equals("1"));
                buttons.add(unlockButton);

                Button terminateButton = new Button("WINE_EMOTION_TERMINATE", resources.getString("WINE_EMOTION_TERMINATE").toUpperCase(), null, "GET", "http://localhost/rest/internal/ui/wineemotion/card/terminate");
                terminateButton.setDisabled(Selnoto.isDemoMode());
                buttons.add(terminateButton);
            }
            response = Application.generateResponseMessage(request, buttons);
        } else {
            // A body that is not a card produces an error status instead of an exception.
            response = Application.generateResponseMessage(request, Application.generateErrorStatus("Invalid request."));
        }
        return response;
    }

    /**
     * Returns the card as lines of text. Type and Balance are left-padded to 32 characters so
     * their values line up. The balance is the card value parsed as a long and passed to
     * formatAmount. A value that is not a whole number makes parseLong throw, and nothing here
     * catches it.
     */
    private static UIResponseEventMessage getCardInfo(UIRequestEventMessage request, Store store) throws Exception {
        UIResponseEventMessage response;
        if (request.getMappable() instanceof com.selnoto.touchscreen.wineemotion.Card) {
            com.selnoto.touchscreen.wineemotion.Card card = (com.selnoto.touchscreen.wineemotion.Card)request.getMappable();
            ArrayList infoList = new ArrayList<>();
            infoList.add("------ CARD ------");
            infoList.add("");
            infoList.add("Customer: " + card.getOwnerName());
            infoList.add("");
            infoList.add("Type   :  " + Formatter.lpad(card.getKindExplained(), ' ', 32));
            infoList.add("Balance:  " + Formatter.lpad(Formatter.formatAmount(Long.parseLong(card.getValue())), ' ', 32));
            infoList.add("");
            response = Application.generateResponseMessage(request, new MappableList(infoList));
        } else {
            response = Application.generateResponseMessage(request, Application.generateErrorStatus("Invalid request."));
        }
        return response;
    }

    /**
     * Calls the remote lock with the configured timeouts and password and uses no data from the
     * request. Success returns an empty Status, and any failure returns an error status built from
     * the exception.
     */
    private static UIResponseEventMessage lockCard(UIRequestEventMessage request, Store store) throws Exception {
        UIResponseEventMessage response;
        try {
            RestClient.lock(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"));
            response = Application.generateResponseMessage(request, new Status());
        } catch (Exception ex) {
            response = Application.generateResponseMessage(request, Application.generateErrorStatus(ex));
        }
        return response;
    }

    /**
     * Has the same shape as lockCard, but calls the remote unlock.
     */
    private static UIResponseEventMessage unlockCard(UIRequestEventMessage request, Store store) throws Exception {
        UIResponseEventMessage response;
        try {
            RestClient.unlock(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"));
            response = Application.generateResponseMessage(request, new Status());
        } catch (Exception ex) {
            response = Application.generateResponseMessage(request, Application.generateErrorStatus(ex));
        }
        return response;
    }

    /**
     * Wraps terminate so that its exceptions, including the case of no inserted card, come back as
     * an error status.
     */
    private static UIResponseEventMessage terminateCard(UIRequestEventMessage request, Store store) throws Exception {
        UIResponseEventMessage response;
        try {
            terminate(store, Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"));
            response = Application.generateResponseMessage(request, new Status());
        } catch (Exception ex) {
            response = Application.generateResponseMessage(request, Application.generateErrorStatus(ex));
        }
        return response;
    }

    /**
     * Fetches the current card from the service. If its owner id belongs to a store user, both
     * card params are removed from that user, through UserRest and on the in-memory User, so the
     * two copies agree. The remote terminate runs only after the params are removed, so a failing
     * terminate leaves the user already unlinked.
     */
    private static void terminate(Store store, int socketConnectTimeout, int socketReadTimeout, String url, String password) throws Exception {
        com.selnoto.touchscreen.wineemotion.Card card = RestClient.getCard(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"));
        if (card != null) {
            if (card.getOwnerId() != null && !card.getOwnerId().isEmpty()) {
                User user = getUser(store, card.getOwnerId());
                if (user != null) {
                    UserRest.removeParam(new UIRequestEventMessage(), store, Long.toString(user.getId()),
                            "WINE_EMOTION_OWNER_ID");
                    UserRest.removeParam(new UIRequestEventMessage(), store, Long.toString(user.getId()),
                            "WINE_EMOTION_CARD_ID");
                    user.removeParam("WINE_EMOTION_OWNER_ID");
                    user.removeParam("WINE_EMOTION_CARD_ID");
                }
            }
            RestClient.terminate(socketConnectTimeout, socketReadTimeout, url, password);
        } else {
            // A null card means no card is present. Callers turn this exception into an error
            // status or a status message.
            throw new Exception("Card not inserted");
        }
    }

    /**
     * Finds or creates the remote employee for a store user, then issues a kind 5 card owned by
     * that employee and records both ids on the user. The result is one of three things: a plain
     * status, a yes/no prompt, or the response of a retry made after terminating the card.
     */
    private static UIResponseEventMessage associateUser(UIRequestEventMessage request, Store store, String userRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        // userRemoteId is parsed outside the try block, so a non-numeric id escapes this method as
        // an exception.
        User user = store.getUser(Long.parseLong(userRemoteId));
        String ownerId = user.getParam("WINE_EMOTION_OWNER_ID");
        Employee employee = new Employee();
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        String password = Configuration.getParam("WINE_EMOTION_REST_PASSWORD");
        Status status = new Status();
        boolean replace = false;
        // The optional replace flag comes from a map body. If it is absent or not "true", replace
        // stays false.
        if (request.getMappable() instanceof MappableMap) {
            String value = (String) ((MappableMap)request.getMappable()).getMap().get("replace");
            replace = Boolean.parseBoolean(value);
        }
        // The employee is searched by the stored owner id when the user has one, and otherwise by
        // first and last name.
        if (ownerId != null && !ownerId.isEmpty()) {
            employee.setId(ownerId);
        } else {
            employee.setFirstName(user.getFirstName());
            employee.setLastName(user.getLastName());
        }
        try {
            RestClient.connect(socketConnectTimeout, socketReadTimeout, RestClient.getUrl(), password);
            ArrayList<Employee> employees = RestClient.getEmployees(socketConnectTimeout, socketReadTimeout, RestClient.getUrl(), password, employee);
            // The first matching employee is used. With no match, a new employee is filled from
            // the user's contact fields and added remotely.
            if (employees != null && !employees.isEmpty()) {
                employee = employees.get(0);
            } else {
                employee.setFirstName(user.getFirstName());
                employee.setLastName(user.getLastName());
                employee.setAddress(user.getAddress());
                employee.setCity(user.getCity());
                employee.setZip(user.getPostalCode());
                employee.setRegion(user.getState());
                employee.setCountry("US");
                employee.setPhone(user.getHomeNumber());
                employee.setMobile(user.getCellNumber());
                employee.setEmail(user.getEmailAddress());
                RestClient.add(socketConnectTimeout, socketReadTimeout, RestClient.getUrl(), password, employee);
            }
            // Looks for a store user that already holds this employee's owner id.
            User userCheck = getUser(store, employee.getId());
            // A card is issued when no one holds the id, when the holder is this same user, or
            // when the caller confirmed replace. For example, if user 7 asks but user 9 holds the
            // owner id and replace is absent, no card is issued and a prompt is returned.
            // Repeating the request with replace=true issues the card.
            if (userCheck == null || user.getId() == userCheck.getId() || replace) {
                CardRequest cardRequest = new CardRequest();
                cardRequest.setToken(RestClient.getToken(socketConnectTimeout, socketReadTimeout, RestClient.getUrl(), password));
                cardRequest.setCard(new com.selnoto.touchscreen.wineemotion.Card());
                cardRequest.getCard().setKind("5");
                cardRequest.getCard().setLifetime("365");
                cardRequest.getCard().setDeposit("0");
                cardRequest.getCard().setRecharge("0");
                cardRequest.getCard().setRestaurantTable("0");
                cardRequest.getCard().setOwnerId(employee.getId());
                cardRequest.getCard().setOwnerStoreId(RestClient.storeId);
                cardRequest.getCard().setMaxHours("0");
                cardRequest.getCard().setMaxWine("0");

                com.selnoto.touchscreen.wineemotion.Card card = RestClient.createCard(socketConnectTimeout, socketReadTimeout, RestClient.getUrl(), password, cardRequest);
                // Both ids are stored through UserRest and on the cached user so the two stay in
                // step. The card id stored is the card's codeFirst.
                UserRest.addParam(request, store, Long.toString(user.getId()), "WINE_EMOTION_OWNER_ID",  card.getOwnerId());
                UserRest.addParam(request, store, Long.toString(user.getId()), "WINE_EMOTION_CARD_ID",  card.getCodeFirst());
                user.addParam("WINE_EMOTION_OWNER_ID", card.getOwnerId());
                user.addParam("WINE_EMOTION_CARD_ID", card.getCodeFirst());
            } else {
                if (userCheck != null && user.getId() != userCheck.getId()) {
                    String[] vars = new String[] {userCheck.getName(), userCheck.getName()};
                    // Asks the UI for a yes/no answer. A follow-up request with replace set in its
                    // body takes the issuing branch above.
                    Application.generatePromptFor("promptYesNo", "replace", status);
                    status.setMessage(Selnoto.getResourceBundle().getString("CARD_ALREADY_ASSOCIATED", vars));
                }
            }
        } catch(Exception ex) {
            Log.e(ex);
            // The message is matched without regard to case. The terminate flag in the body
            // decides what happens. If it is true, the card is terminated and the whole
            // association is retried with the same request. If it is absent, a yes/no prompt is
            // returned. If it is present but not "true", a plain error is returned with no
            // message.
            if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("blank card")) {
                String terminate = null;
                Boolean isTerminate = null;
                if (request.getMappable() instanceof MappableMap) {
                    terminate = (String) ((MappableMap) request.getMappable()).getMap().get("terminate");
                }
                if (terminate != null) {
                    isTerminate = Boolean.parseBoolean(terminate);
                }
                if (isTerminate != null && isTerminate) {
                    try {
                        terminate(store, socketConnectTimeout, socketReadTimeout, RestClient.getUrl(), password);
                        Thread.sleep(2000);
                        response = associateUser(request, store, userRemoteId);
                    } catch (Exception e) {
                        // If the terminate call or the retry throws, its message becomes the
                        // error.
                        status.setError(true);
                        status.setMessage(e.getMessage());
                    }
                } else if (isTerminate == null) {
                    Application.generatePromptFor("promptYesNo", "terminate", status);
                    status.setMessage(ex.getMessage());
                } else {
                    status.setError(true);
                }
            } else {
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
        }
        // A response from the retry takes precedence over the status built here.
        return response != null ? response : Application.generateResponseMessage(request, status);
    }

    /**
     * Issues a new card for the owner id from the path: kind 4 when vip is true, kind 3 otherwise,
     * with the other fields set as in associateUser. Success returns an empty Status. Any failure,
     * including the token request, returns an error status.
     */
    private static UIResponseEventMessage activate(UIRequestEventMessage request, Store store, boolean vip, String ownerId) throws Exception {
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        String password = Configuration.getParam("WINE_EMOTION_REST_PASSWORD");

        Status status = new Status();
        try {
            CardRequest cardRequest = new CardRequest();
            cardRequest.setToken(RestClient.getToken(socketConnectTimeout, socketReadTimeout, RestClient.getUrl(), password));
            cardRequest.setCard(new com.selnoto.touchscreen.wineemotion.Card());
            cardRequest.getCard().setKind(vip ? "4" : "3");
            cardRequest.getCard().setLifetime("365");
            cardRequest.getCard().setDeposit("0");
            cardRequest.getCard().setRecharge("0");
            cardRequest.getCard().setRestaurantTable("0");
            cardRequest.getCard().setOwnerId(ownerId);
            cardRequest.getCard().setOwnerStoreId(RestClient.storeId);
            cardRequest.getCard().setMaxHours("0");
            cardRequest.getCard().setMaxWine("0");

            RestClient.createCard(socketConnectTimeout, socketReadTimeout, RestClient.getUrl(), password, cardRequest);
        } catch(Exception e) {
            status = Application.generateErrorStatus(e);
        }
        return  Application.generateResponseMessage(request, status);
    }

    /**
     * Recharges by the given amount, waits for the order the recharge produces, and then checks
     * that order out through OrderRest. A body that is not a card returns an error status.
     */
    private static UIResponseEventMessage recharge(UIRequestEventMessage request, Store store, String amount) throws Exception {
        UIResponseEventMessage response;
        if (request.getMappable() instanceof com.selnoto.touchscreen.wineemotion.Card) {
            com.selnoto.touchscreen.wineemotion.Card card = (com.selnoto.touchscreen.wineemotion.Card) request.getMappable();
            try {
                TransactionReference transactionReference = RestClient.recharge(Configuration.getSocketConnectTimeout(),
                        Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"),
                        Long.parseLong(amount));
                Date date = new Date();
                // The extra wait starts at the configured interval, capped at 5000 ms with 5000 as
                // the default, and loses 1000 ms for each empty poll. For example, with an
                // interval of 5000 and the order found on the third poll, two misses leave 3000 ms
                // to wait afterwards. After five or more misses the value is zero or less, and
                // there is no extra wait.
                int sleep = Math.min(5000, Configuration.getIntegerParam("WINE_EMOTION_SLEEP_INTERVAL", 5000));
                CustomerOrder customerOrder = null;
                // Poll for the recharge order for up to 30 seconds
                while (customerOrder == null && System.currentTimeMillis() - date.getTime() <= 30000) {
                    try {
                        // Exceptions from the lookup are discarded, so polling continues until an
                        // order is found or 30 seconds have passed.
                        customerOrder = WineEmotionManager.getCardTransactionOrder(card.getCodeFirst(), Long.parseLong(transactionReference.getId()), false, false);
                        if (customerOrder == null) {
                            Thread.sleep(1000);
                            sleep -= 1000;
                        }
                    } catch (Exception ex) {

                    }
                }
                if (customerOrder != null && sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch(Exception ex) {

                    }
                }
                if (customerOrder != null) {
                    // The checkout uses Manager's terminal and the remote id of the order that was
                    // found.
                    response = OrderRest.checkOut(request, store, Manager.getTerminal(), customerOrder.getRemoteId());
                } else {
                    ResourceBundle resources = ResourceBundle.getInstance(Manager.getUser().getLocale());
                    // If no order appears within the window, the response is an error status with
                    // the localized ORDER_NOT_FOUND text.
                    response = Application.generateResponseMessage(request, new Status(true, 0, resources.getString("ORDER_NOT_FOUND")));
                }
            } catch(Exception ex) {
                response = Application.generateResponseMessage(request, Application.generateErrorStatus(ex));
            }
        } else {
            response = Application.generateResponseMessage(request, Application.generateErrorStatus("Invalid request."));
        }
        return response;
    }

    /**
     * Moves the selections named in the request from the card's restaurant order into the current
     * order. It then writes both orders and returns the updated current order.
     */
    private static UIResponseEventMessage moveSelection(UIRequestEventMessage request, Store store) throws Exception {
        // The card order is found through the current user's card id param. It is then replaced by
        // a clone taken under the order safe's read lock for its id, so the moves here change a
        // copy.
        CustomerOrder cardOrder = WineEmotionManager.getRestaurantOrder(Manager.getUser().getParam("WINE_EMOTION_CARD_ID"));
        if (cardOrder != null) {
            String orderId = cardOrder.getRemoteId();
            ObjectSafe objectSafe = Manager.getOrderManager().getOrderSafe();
            objectSafe.lockReadLock(orderId);
            try {
                cardOrder = Manager.getOrderManager().cloneOrder((CustomerOrder)Manager.getOrderManager().getOrder(orderId));
            } finally {
                objectSafe.unlockReadLock(orderId);
            }
        }
        UIResponseEventMessage response;
        if (cardOrder != null) {
            // Either no card order or an empty selection list leads to an error status.
            ArrayList<MainSelection> selections = OrderRest.getSelections(cardOrder, request);
            if (!selections.isEmpty()) {
                // The card order gets its own backup manager, which the outer finally releases on
                // every path.
                OrderBackupManager cardOrderBackupManager = new OrderBackupManager();
                try {
                    TreeSet<AnnouncerStatus> addStatuses = new TreeSet<>();
                    cardOrderBackupManager.setOrder(cardOrder);
                    // The order lock is held while the current order is read, changed, written and
                    // turned into the response. It is released before the card order is closed and
                    // written.
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        CustomerOrder order = Manager.getOrderManager().getOrder();
                        for (MainSelection selection : selections) {
                            // For a selection that belongs to a group, the last element of that
                            // group in the card order is moved instead.
                            if (selection.hasSelectionGroupRemoteId()) {
                                selection = (MainSelection) cardOrder.getSelectionGroup(selection.getSelectionGroupRemoteId()).lastElement();
                            }
                            // The clone is made first so that each rule can be cloned onto it.
                            // Each rule is then removed from the card order, and finally the
                            // selection itself is removed from the card order and released.
                            MainSelection clone = Manager.getOrderManager().cloneSelection(order, selection, false, cardOrder.getRemoteId());
                            Enumeration<Rule> ruleEnum = cardOrder.getRules(selection).elements();
                            while (ruleEnum.hasMoreElements()) {
                                Rule rule = ruleEnum.nextElement();
                                order.add(rule.cloneRule(), clone);
                                cardOrder.remove(rule, selection);
                            }
                            cardOrder.remove(selection);
                            order.add(clone);
                            selection.release();

                            // The announcer statuses of every enabled printer are copied for the
                            // clone. The set keeps growing across selections and is handed to the
                            // order manager after each one.
                            for (Announcer announcer : store.getAnnouncers()) {
                                if ((announcer instanceof Printer) && !announcer.isDisabled()) {
                                    addStatuses.addAll(clone.copyOrigAnnouncerStatus(store, announcer));
                                }
                            }
                            Manager.getOrderManager().addAnnouncerStatus(addStatuses, true);
                        }
                        // The written order becomes both the current order and the backup
                        // manager's order, and the response is built from it.
                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, Manager.getTerminal(), Manager.getUser(),
                                Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager(), false, true, true));
                        Manager.getOrderBackupManager().setOrder(order);
                        response = Application.generateResponseMessage(request, new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
                    } finally {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                    // The card order is closed only when nothing remains due. A failure while
                    // closing is ignored, and the card order is still written.
                    if (cardOrder.getBalanceDue() == 0) {
                        try {
                            cardOrder.close();
                        } catch(Exception ex) {

                        }
                    }
                    // Writes the card order after its selections have been removed, using the card
                    // order's own backup manager.
                    Manager.getOrderManager().cloneOrder(CustomerOrder.writeOrder(store, Manager.getTerminal(), Manager.getUser(),
                            cardOrder, cardOrderBackupManager, false, true, false));
                } finally {
                    cardOrderBackupManager.release();
                }
            } else {
                response = Application.generateResponseMessage(request, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            response = Application.generateResponseMessage(request, Application.generateErrorStatus("Invalid request."));
        }
        return response;
    }


    /**
     * Looks up the restaurant order by the identifier token from the path and returns it as a UI
     * order with no backup manager. The order is released in the finally block even if building
     * the response throws.
     */
    private static UIResponseEventMessage getCardOrder(UIRequestEventMessage request, Store store, String ownerId) throws Exception {
        CustomerOrder order = WineEmotionManager.getRestaurantOrder(ownerId);
        UIResponseEventMessage response;
        if (order != null) {
            try {
                response = Application.generateResponseMessage(request, new com.selnoto.touchscreen.ui.Order(Manager.getStore(), order, null));
            } finally {
                order.release();
            }
        } else {
            response = Application.generateResponseMessage(request, new Status(true, 0, "Order not found."));
        }
        return response;
    }

    /**
     * Scans the store's users in order and returns the first whose WINE_EMOTION_OWNER_ID param
     * equals ownerId, or null if none does. When several users hold the same id, the first one
     * wins. A user with no such param never matches.
     */
    private static User getUser(Store store, String ownerId) {
        User result = null;
        for (com.selnoto.User user : store.getUsers()) {
            String paramOwnerId = user.getParam("WINE_EMOTION_OWNER_ID");
            if (paramOwnerId != null && paramOwnerId.equals(ownerId)) {
                result = (User)user;
                break;
            }
        }
        return result;
    }

}
