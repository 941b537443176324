/*
 * Serves the cash management screens of the touchscreen UI. handleRequest reads the remaining path
 * tokens and, depending on the request verb, calls one private static handler per operation. Each
 * handler takes the current user and order manager from Manager and checks permissions through the
 * request's isGranted. It then works on the Store (drawers, user cash outs, tip pools, petty cash
 * and safes) and wraps either data or a Status into a response through Application. Preview
 * handlers apply a temporary cash out under the store's cash in/out lock and roll it back in a
 * finally block. When the path or verb matches no route, null is returned.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.selnoto.CashInOut;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Reports;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CashOutTipPool;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.touchscreen.ui.Cashier;
import com.selnoto.touchscreen.ui.PettyCash;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds only static handlers and declares no fields, so separate requests share nothing here
 * beyond what Store, Manager and Configuration hold.
 */
public class CashInOutRest {
    
    /**
     * Consumes path tokens one at a time. The first token picks the area, an optional second picks
     * the action, and on cashDrawer paths an unknown second token is taken as a drawer id followed
     * by a sub-action. Example: a GET with tokens cashDrawer, 42, assign, 7 reaches assignUser
     * with drawer "42" and user "7", while cashDrawer, 42, assign leaves the user id null. Every
     * route also requires a specific verb. A wrong verb or an unknown token leaves r null.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, StringTokenizer resource) throws Exception {
        UIResponseEventMessage r = null;
        // An empty path matches no route and returns null.
        if(resource.hasMoreElements()){
            String token = resource.nextToken();
            // Switching on a String compares with equals, so the tokens are case-sensitive.
            switch (token) {
                case "cashDrawer": {
                    if (resource.hasMoreTokens()) {
                        token = resource.nextToken();
                        switch (token) {
                            case "cashIn": {
                                if (uiRequestEventMessage.isPost()) {
                                    r = cashInCashDrawer(uiRequestEventMessage, store, terminal);
                                }
                                break;
                            }
                            case "cashOut": {
                                if (uiRequestEventMessage.isPost()) {
                                    r = cashOutCashDrawer(uiRequestEventMessage, store, terminal);
                                }
                                break;
                            }
                            case "cashOutView": {
                                if (uiRequestEventMessage.isPost()) {
                                    r = cashOutCashDrawerView(uiRequestEventMessage, store, terminal);
                                }
                                break;
                            }
                            // Both view names share one handler. The token itself sets the
                            // detailed flag, so cashedOutDetailedView passes true and
                            // cashedOutView passes false.
                            case "cashedOutView": 
                            case "cashedOutDetailedView": {
                                if (uiRequestEventMessage.isPost()) {
                                    r = cashedOutCashDrawerView(uiRequestEventMessage, store, terminal, token.equals("cashedOutDetailedView"));
                                }
                                break;
                            }
                            case "noUserCashOuts": {
                                if (uiRequestEventMessage.isGet()) {
                                    r = noUserCashOuts(uiRequestEventMessage, store);
                                }
                                break;
                            }
                            // Any other second token is treated as a drawer id, but only for GET
                            // requests that carry a further sub-action token. The handlers parse
                            // the id with Long.parseLong, so a non-numeric id throws
                            // NumberFormatException from there. An unknown sub-action leaves r
                            // null.
                            default: {
                                if (uiRequestEventMessage.isGet()) {
                                    if (resource.hasMoreTokens()) {
                                        // The id is saved before the next token overwrites the
                                        // variable.
                                        String cashDrawerId = token;
                                        token = resource.nextToken();
                                        switch (token) {
                                            case "assign": {
                                                // The user id is optional. With null, assignUser
                                                // either takes the current user or returns a prompt
                                                // listing users.
                                                String uid = null;
                                                if(resource.hasMoreTokens()) {
                                                    uid = resource.nextToken();
                                                }
                                                r = assignUser(uiRequestEventMessage, store, terminal, cashDrawerId, uid);
                                                break;
                                            }
                                            case "deassign": {
                                                // With null, deassignUser acts on the current user
                                                // if allowed, and otherwise returns null.
                                                String uid = null;
                                                if(resource.hasMoreTokens()) {
                                                    uid = resource.nextToken();
                                                }
                                                r = deassignUser(uiRequestEventMessage, store, terminal, cashDrawerId, uid);
                                                break;
                                            }
                                            case "cashiers": {
                                                r = getCashiers(uiRequestEventMessage, store, cashDrawerId);
                                                break;
                                            }
                                            case "isCashedIn": {
                                                r = isCashDrawerCashedIn(uiRequestEventMessage, store, cashDrawerId);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (uiRequestEventMessage.isGet()) {
                        // A bare cashDrawer GET lists the drawers visible to this terminal.
                        r = getCashDrawerInfo(uiRequestEventMessage, store, terminal);
                    }
                    break;
                }
                case "user": {
                    if (resource.hasMoreTokens()) {
                        token = resource.nextToken();
                        switch (token) {
                            case "cashOut": {
                                if (uiRequestEventMessage.isPost()) {
                                    r = cashOutUser(uiRequestEventMessage, store, terminal);
                                }
                                break;
                            }
                            case "cashOutView": {
                                if (uiRequestEventMessage.isPost()) {
                                    r = cashOutUserView(uiRequestEventMessage, store, terminal);
                                }
                                break;
                            }
                            case "cashedOutView":
                            case "cashedOutDetailedView": {
                                if (uiRequestEventMessage.isPost()) {
                                    // The same token check as for drawers selects the detailed or
                                    // short user report.
                                    r = cashedOutUserView(uiRequestEventMessage, store, terminal, token.equals("cashedOutDetailedView"));
                                }
                                break;
                            }
                        }
                    } else if (uiRequestEventMessage.isGet()) {
                        // A bare user GET lists the users still to be cashed out.
                        r = getUserInfo(uiRequestEventMessage, store);
                    }
                    break;
                }
                case "tipPool": {
                    // One path serves both reading the active pools (GET) and adding users to a
                    // pool (POST).
                    if (uiRequestEventMessage.isGet()){
                        r = getTipPoolInfo(uiRequestEventMessage, store);
                    } else if (uiRequestEventMessage.isPost()) {
                        r = tipPoolAddUsers(uiRequestEventMessage, store, terminal);
                    }
                    break;
                }
                case "cashOutTipPool": {
                    // The pool id is the next path token. Without it no handler runs and null is
                    // returned.
                    if (uiRequestEventMessage.isPost() && resource.hasMoreTokens()) {
                        r = cashOutTipPool(uiRequestEventMessage, store, terminal, resource.nextToken());
                    }
                    break;
                }
                case "menu": {
                    if (uiRequestEventMessage.isGet()) {
                        r = getCashManagementMenu(uiRequestEventMessage, store, terminal);
                    }
                    break;
                }
                case "pettyCash": {
                    if (uiRequestEventMessage.isPost()) {
                        // An optional trailing token names the safe for an interim deposit.
                        // Without it the store's cash drawer cash out safe is used.
                        if (resource.hasMoreTokens()) {
                            r = addPettyCash(uiRequestEventMessage, store, terminal, resource.nextToken());
                        } else {
                            r = addPettyCash(uiRequestEventMessage, store, terminal);
                        }
                    }
                    break;
                }
                case "pettyCashMenu": {
                    if (uiRequestEventMessage.isGet()) {
                        r = getPettyCashMenu(uiRequestEventMessage, store, terminal);
                    }
                    break;
                }
                case "interimDepositMenu": {
                    if (uiRequestEventMessage.isGet()) {
                        if (resource.hasMoreTokens()) {
                            // The optional token selects a specific safe, as for petty cash.
                            r = getInterimDepositMenu(uiRequestEventMessage, store, resource.nextToken());
                        } else {
                            r = getInterimDepositMenu(uiRequestEventMessage, store);
                        }
                    }
                    break;
                }
                case "reportsMenu": {
                    if (uiRequestEventMessage.isGet()) {
                        r = getReportsMenu(uiRequestEventMessage, store);
                    }
                    break;
                }
                case "cashedOutCashDrawers": {
                    if(uiRequestEventMessage.isGet()) {
                        r = getCashedOutCashDrawers(uiRequestEventMessage, store);
                    }
                    break;
                }
                case "cashedOutUsers": {
                    if(uiRequestEventMessage.isGet()) {
                        r = getCashedOutUsers(uiRequestEventMessage, store);
                    }
                    break;
                }
                case "cashedOutTipPools": {
                    if(uiRequestEventMessage.isGet()) {
                        r = getCashedOutTipPools(uiRequestEventMessage, store);
                    }
                    break;
                }
                case "status": {
                    if(uiRequestEventMessage.isGet()) {
                        r = cashInOutStatus(uiRequestEventMessage, store);
                    }
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Returns the drawers this terminal may manage, followed by any postponed drawer cash outs.
     * With the ALLOW_REMOTE_CASH_DRAWER_MANAGEMENT store parameter the list covers every drawer in
     * the store instead of the terminal's own. Boolean.parseBoolean reads a missing (null) or
     * non-"true" value as false.
     */
    private static UIResponseEventMessage getCashDrawerInfo(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        // The TreeSets sort each group by natural order and drop entries that compare equal.
        TreeSet<CashDrawer> cashDrawersSet = new TreeSet<CashDrawer>();
        TreeSet<com.selnoto.touchscreen.CashInOut>  postponedCashInOuts = new TreeSet<com.selnoto.touchscreen.CashInOut>();
        
        ArrayList cashDrawers = new ArrayList();
        Enumeration<com.selnoto.touchscreen.CashDrawer> enm = null;
        
        if(Boolean.parseBoolean(store.getParam("ALLOW_REMOTE_CASH_DRAWER_MANAGEMENT"))) {
            enm = store.getCashDrawers();
        } else {
            enm = terminal.getCashDrawers();
        }
        
        while(enm.hasMoreElements()) {
            cashDrawersSet.add((CashDrawer)enm.nextElement());
        }

        // Postponed cash outs are only added for users holding CASH_OUT_CASH_DRAWER_POSTPONED. A
        // throwaway Status is passed, so a denial just omits them and does not reach the response.
        if(uiRequestEventMessage.isGranted(store, "CASH_OUT_CASH_DRAWER_POSTPONED", new Status())) {
            Vector<com.selnoto.CashInOut> cashedOuts = store.getCashedOutCashInOut();
            for(com.selnoto.CashInOut cashInOut : cashedOuts) {
                if(cashInOut.isCashDrawerCashOutPostponed()) {
                    postponedCashInOuts.add((com.selnoto.touchscreen.CashInOut)cashInOut);
                }
            }
        }
        
        // Both branches put the drawers first. Postponed records only ever follow them, so the
        // client receives one list mixing CashDrawer and CashInOut objects.
        if(postponedCashInOuts.isEmpty()){
            cashDrawers.addAll(cashDrawersSet);
        } else {
            cashDrawers.addAll(cashDrawersSet);
            cashDrawers.addAll(postponedCashInOuts);
        }
        
        return Application.generateResponseMessage(uiRequestEventMessage, new MappableList(cashDrawers));
    }

    /**
     * Cashes in the drawer named in the posted CashInCashDrawer for the current user. It passes
     * the optional forcing user, the posted cash in breakdown and an optional safe looked up by
     * id. The last argument requests synchronisation checks unless configuration turns them off.
     * The status filled by the permission check and the store call is what the client receives.
     */
    private static UIResponseEventMessage cashInCashDrawer(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        if(uiRequestEventMessage.isGranted(store, "CASH_IN_CASH_DRAWER", status)) {
            if(uiRequestEventMessage.getMappable() instanceof CashInCashDrawer){
                CashInCashDrawer cashInCashDrawer = (CashInCashDrawer) uiRequestEventMessage.getMappable();
                // A null safe id yields a null safe, with no lookup. Otherwise the Long is unboxed
                // for getSafe.
                store.cashInCashDrawer(Manager.getUser(), terminal, (CashDrawer)store.getCashDrawer(cashInCashDrawer.getCashDrawer()), Manager.getOrderManager(), uiRequestEventMessage.getForcedByUser(store), cashInCashDrawer.getCashInBreakDown(), status, (Safe)(cashInCashDrawer.getSafe() == null ? null:store.getSafe(cashInCashDrawer.getSafe().longValue())), !Configuration.isCashInOutDoNotVerifySynch());
                // The terminal status is broadcast after the store call, whether or not it
                // succeeded.
                Manager.sendTerminalStatus();
            } else {
                // A body of the wrong type replaces the status with a generic error.
                status = Application.generateErrorStatus("Invalid request.");
            }
        }
        return Application.generateResponseMessage(uiRequestEventMessage, status);
    }

    /**
     * Chooses between two cash outs. When the posted object carries all three postponed fields
     * (user, cash in date, cash out date), a postponed cash out is finished. Otherwise, if a
     * drawer id is present, the live drawer is cashed out. If neither applies, nothing is cashed
     * out, but the terminal status is still sent and the unchanged status is returned.
     */
    private static UIResponseEventMessage cashOutCashDrawer(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        if(uiRequestEventMessage.isGranted(store, "CASH_OUT_CASH_DRAWER", status)) {
            if(uiRequestEventMessage.getMappable() instanceof CashOutCashDrawer){
                CashOutCashDrawer cashOutCashDrawer = (CashOutCashDrawer)uiRequestEventMessage.getMappable();
                // All three fields are needed to identify the stored postponed record. A partial
                // set falls through to the ordinary drawer path.
                if(cashOutCashDrawer.getPostponedCashInOutUser() != null && 
                        cashOutCashDrawer.getPostponedCashInOutCashInDate() != null && 
                        cashOutCashDrawer.getPostponedCashInOutCashOutDate() != null) {
                    store.cashOutPostponedCashDrawer(cashOutCashDrawer, Manager.getUser(), terminal, Manager.getOrderManager(), uiRequestEventMessage.getForcedByUser(store), status);
                } else if(cashOutCashDrawer.getCashDrawer() != null) {
                    store.cashOutCashDrawer(cashOutCashDrawer, Manager.getUser(), terminal, Manager.getOrderManager(), uiRequestEventMessage.getForcedByUser(store), false, status);
                }
                Manager.sendTerminalStatus();
            } else {
                status = Application.generateErrorStatus("Invalid request.");
            }
        }
        return Application.generateResponseMessage(uiRequestEventMessage, status);
    }

    /**
     * Previews a drawer cash out report without committing it. Demo mode returns a canned report.
     * Otherwise, after the permission check, the data is brought up to date first unless
     * configuration skips this. The checks run in order: no store updates pending, orders
     * confirmed synchronised, then the drawer's cash in/outs synchronised. The first failure's
     * status is returned instead of a report.
     */
    private static UIResponseEventMessage cashOutCashDrawerView(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        ArrayList<String> report = null;
        UIResponseEventMessage r = null;
        if(!Selnoto.isDemoMode()) {
            Status status = new Status();
            if(uiRequestEventMessage.isGranted(store, "CASH_OUT_CASH_DRAWER_VIEW", status)) {
                if(uiRequestEventMessage.getMappable() instanceof CashOutCashDrawer) {
                    try{
                        CashOutCashDrawer cashOutCashDrawer = (CashOutCashDrawer)uiRequestEventMessage.getMappable();
                        // The && chain short-circuits, so when updates are pending neither the
                        // order nor the cash in/out synchronisation is attempted. A null drawer id
                        // synchronises with a null drawer.
                        if(Configuration.isCashInOutDoNotVerifySynch() || 
                                (!Manager.getStoreManager().hasUpdatesPending(true, false, status) &&
                                Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                                Manager.getStoreManager().synchronizeAllCashInOut(cashOutCashDrawer.getCashDrawer() == null ? null:(CashDrawer)store.getCashDrawer(cashOutCashDrawer.getCashDrawer().longValue()), false, status))) {
                            // The store's cash in/out lock is held while a record is read and
                            // temporarily altered. Other handlers here that take the same lock
                            // cannot interleave with the temporary pre cash out state.
                            synchronized (store.getCashInOutLock()) {
                                if(cashOutCashDrawer.getPostponedCashInOutUser() != null && 
                                        cashOutCashDrawer.getPostponedCashInOutCashInDate() != null && 
                                        cashOutCashDrawer.getPostponedCashInOutCashOutDate() != null) {
                                    // The postponed record is found by user, cash in date, drawer
                                    // and cash out date. Its report is built directly, without a
                                    // temporary cash out.
                                    com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut)store.getCashInOut(store.getUser(cashOutCashDrawer.getPostponedCashInOutUser().longValue()), cashOutCashDrawer.getPostponedCashInOutCashInDate(), store.getCashDrawer(cashOutCashDrawer.getCashDrawer().longValue()), cashOutCashDrawer.getPostponedCashInOutCashOutDate());
                                    report = cashInOut.getCashDrawerReport(Manager.getOrderManager(), true, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                } else if(cashOutCashDrawer.getCashDrawer() != null) {
                                    CashDrawer cashDrawer = (CashDrawer)store.getCashDrawer(cashOutCashDrawer.getCashDrawer());
                                    // The current user's own cash in on this drawer is preferred.
                                    // If there is none, the first cashed-in record for the drawer
                                    // is used, so a drawer cashed in by someone else can still be
                                    // previewed.
                                    com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut)store.getCashedInCashInOut(Manager.getUser(), cashDrawer);
                                    if(cashInOut == null) {
                                        Vector<CashInOut> cashInOuts = store.getCashedInCashInOut(cashDrawer);
                                        if(cashInOuts.size() > 0){
                                            cashInOut = (com.selnoto.touchscreen.CashInOut)cashInOuts.elementAt(0);
                                        }
                                    }
                                    if(cashInOut != null) {
                                        boolean updated = false;
                                        // Build the report on a temporary cash out, then roll it back
                                        try{
                                            // The updated flag is read before preCashOut. After
                                            // the rollback, the flag is reset only if it was clear
                                            // to begin with, so a change already pending on the
                                            // record stays marked.
                                            updated = cashInOut.isUpdated();
                                            cashInOut.preCashOut(Manager.getOrderManager(), cashDrawer);
                                            report = cashInOut.getCashDrawerReport(Manager.getOrderManager(), true, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                        } catch (Exception e) {
                                            // A failure while building the report is logged and
                                            // leaves report null, so the final return yields r.
                                            Log.e(e);
                                        } finally {
                                            // The finally block runs whether or not the report was
                                            // built, so the temporary cash out is always undone on
                                            // the live record.
                                            cashInOut.undoPreCashOut();
                                            if(!updated) {
                                                cashInOut.resetUpdated();
                                            }
                                        }
                                    }
                                }
                                // The banner lines go in at indexes 0 to 3 in that order, so they
                                // sit above the report body in reading order.
                                if(report != null) {
                                    report.add(0, "*********************************************");
                                    report.add(1, "********* CASH IN/OUT PREVIEW ONLY  *********");
                                    report.add(2, "*********************************************");
                                    report.add(3, "");
                                }
                            }
                        } else {
                            // Synchronisation failed or updates are pending. The status those
                            // checks filled becomes the response.
                            r = Application.generateResponseMessage(uiRequestEventMessage, status);
                        }
                    } catch (Exception e) {
                        Log.e(e);
                        // Any exception from synchronisation or the lookups becomes an error
                        // status carrying the exception message.
                        r = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, e.getMessage()));
                    }
                } else {
                    r = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            }
        } else {
            // Demo mode skips permissions and synchronisation entirely.
            report = Reports.getDemoViewCashOutReport();
        }
        // A built report takes precedence. Otherwise r carries the error response, and a denied
        // permission check leaves r null.
        return report != null ? Application.generateResponseMessage(uiRequestEventMessage, new MappableList(report)):r;
    }

    /**
     * Returns, as a boolean mappable, whether the store reports the drawer with this id as cashed
     * in. A non-numeric id throws NumberFormatException.
     */
    private static UIResponseEventMessage isCashDrawerCashedIn(UIRequestEventMessage uiRequestEventMessage, Store store, String cashDrawerId) throws Exception {
        return Application.generateResponseMessage(uiRequestEventMessage, new MappableBoolean(store.isCashedIn(store.getCashDrawer(Long.parseLong(cashDrawerId)))));
    }

    /**
     * Lists one Cashier per cashed-in record on the drawer, in the order the store returns them.
     * assignUser and deassignUser reuse it to answer with the updated list after a change.
     */
    private static UIResponseEventMessage getCashiers(UIRequestEventMessage uiRequestEventMessage, Store store, String cashDrawerId) throws Exception {
        Vector<CashInOut> cashInOuts = store.getCashedInCashInOut(store.getCashDrawer(Long.parseLong(cashDrawerId)));
        ArrayList<Cashier> cashiers = new ArrayList<Cashier>();
        for(CashInOut cashInOut : cashInOuts) {
            cashiers.add(new Cashier(cashInOut));
        }
        return Application.generateResponseMessage(uiRequestEventMessage, new MappableList(cashiers));
    }

    /**
     * Cashes a user in on a drawer. The current user is chosen when no other id is given, they are
     * not yet cashed in on the drawer, and ASSIGN_CASH_DRAWER is granted. A different user id
     * needs ASSIGN_OTHERS_CASH_DRAWER, otherwise that user is dropped. If no user is settled and
     * ASSIGN_OTHERS_CASH_DRAWER is granted, the status becomes a promptForUsers prompt listing
     * candidates.
     */
    private static UIResponseEventMessage assignUser(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, String cashDrawerId, String userId) throws Exception {
        CashDrawer cashDrawer = (CashDrawer)store.getCashDrawer(Long.parseLong(cashDrawerId));        
        User user = userId == null ? null:(User)store.getUser(Long.parseLong(userId));
        Status status = new Status();
        // Example with current user 5. Path assign/5: the first clause is false, so if 5 is not
        // cashed in and ASSIGN_CASH_DRAWER is granted, the else branch sets user 5. Path assign/9:
        // the first clause is true, and user 9 is kept only if ASSIGN_OTHERS_CASH_DRAWER is
        // granted.
        if((user != null && user.getId() != Manager.getUser().getId()) || store.isCashedIn(Manager.getUser(), cashDrawer) || !uiRequestEventMessage.isGranted(store, "ASSIGN_CASH_DRAWER", status)) {
            if(user != null && user.getId() != Manager.getUser().getId() && !uiRequestEventMessage.isGranted(store, "ASSIGN_OTHERS_CASH_DRAWER", status)) {
                Application.generateResponseMessage(uiRequestEventMessage, status);
                user = null;
            }
        } else {
            user = Manager.getUser();
        }
        // Reached when no id was given and the current user could not be chosen, or when a
        // different user was refused.
        if(user == null) {
            if(uiRequestEventMessage.isGranted(store, "ASSIGN_OTHERS_CASH_DRAWER", status)) {
                MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
                // Enabled users not already cashed in on this drawer, sorted by User's natural
                // order. Disabled users are skipped.
                TreeSet<User> sortedUsers = new TreeSet<User>();
                for(com.selnoto.User loopUser : store.getUsers()) {
                    if(!loopUser.isDisabled()) {
                        if(!store.isCashedIn(loopUser, cashDrawer)) {
                            sortedUsers.add((User)loopUser);
                        }
                    }
                }
                ArrayList<Map<String, Object>> uis = new ArrayList<Map<String, Object>>();
                for(User loopUser : sortedUsers) {
                    // Each candidate is written as a plain map through an adapter that uses the
                    // store for all three of its sources.
                    uis.add(loopUser.write(mappingFactoryAdapter, false));
                }
                // The prompt replaces whatever denial status held, so the client receives the
                // candidate list instead.
                status = Application.generatePromptFor("promptForUsers", uis);
            }
        }
        UIResponseEventMessage r;
        if(user != null){
            try {
                // Assignment is a cash in with no forcing user, breakdown or safe. On success the
                // reply is the drawer's updated cashier list, otherwise the status.
                store.cashInCashDrawer(user, terminal, cashDrawer, Manager.getOrderManager(), null, null, status, null, !Configuration.isCashInOutDoNotVerifySynch());
                r = status.isSuccess() ? getCashiers(uiRequestEventMessage, store, cashDrawerId):Application.generateResponseMessage(uiRequestEventMessage, status);
            } catch (Exception e) {
                Log.e(e);
                // An exception from the cash in becomes an error status with its message, not a
                // thrown error.
                r = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, e.getMessage()));
            }
        } else {
            // Without a user, the reply is either the user prompt or the status left by the
            // permission checks.
            r = Application.generateResponseMessage(uiRequestEventMessage, status);
        }
        return r;
    }

    /**
     * Follows the same selection rules as assignUser, using DEASSIGN_CASH_DRAWER and
     * DEASSIGN_OTHERS_CASH_DRAWER and passing the forcing user to deassignCashDrawer. There is no
     * prompt path: when no user is settled, r stays null and null is returned.
     */
    private static UIResponseEventMessage deassignUser(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, String cashDrawerId, String userId) throws Exception {
        Status status = new Status();
        CashDrawer cashDrawer = (CashDrawer)store.getCashDrawer(Long.parseLong(cashDrawerId));        
        User user = userId == null ? null:(User)store.getUser(Long.parseLong(userId));
        if((user != null && user.getId() != Manager.getUser().getId()) || store.isCashedIn(Manager.getUser(), cashDrawer) || !uiRequestEventMessage.isGranted(store, "DEASSIGN_CASH_DRAWER", status)) {
            if(user != null && user.getId() != Manager.getUser().getId() && !uiRequestEventMessage.isGranted(store, "DEASSIGN_OTHERS_CASH_DRAWER", status)) {
                user = null;
            }
        } else {
            user = Manager.getUser();
        }
        UIResponseEventMessage r = null;
        if(user != null){
            try {
                store.deassignCashDrawer(user, terminal, cashDrawer, Manager.getOrderManager(), uiRequestEventMessage.getForcedByUser(store), status);
                r = status.isSuccess() ? getCashiers(uiRequestEventMessage, store, cashDrawerId):Application.generateResponseMessage(uiRequestEventMessage, status);
            } catch (Exception e) {
                Log.e(e);
                r = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, e.getMessage()));
            }
        }
        return r;
    }

    /**
     * Returns the users not yet cashed out, sorted by natural order. With CASH_OUT_OTHERS all of
     * them are returned. Otherwise only the current user is returned, and only if they are in that
     * list, so the result can be empty. A throwaway Status keeps a denial out of the response.
     */
    private static UIResponseEventMessage getUserInfo(UIRequestEventMessage uiRequestEventMessage, Store store) throws Exception {
        TreeSet<User> sortedUsers = new TreeSet<User>();
        Vector users = store.getUsersNotCashedOut();
        if(uiRequestEventMessage.isGranted(store, "CASH_OUT_OTHERS", new Status())) {
            sortedUsers.addAll(users);
        } else {
            User user = Manager.getUser();
            if(users.contains(user)) {
                sortedUsers.add(user);
            }
        }
        return Application.generateResponseMessage(uiRequestEventMessage, new ArrayList(sortedUsers));
    }

    /**
     * Cashes out the user named in the posted CashOutUser. Three grants decide permission:
     * CASH_OUT_USER for oneself, CASH_OUT_OTHERS for anyone, and CASH_OUT_USER_NO_OPEN_ORDERS,
     * which limits either of those to users with no open orders. When open orders exist and the
     * request has not confirmed them, a yes/no prompt on confirmedOpenOrders comes back instead of
     * a cash out.
     */
    private static UIResponseEventMessage cashOutUser(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        ResourceBundle rb = Selnoto.getResourceBundle();
        if(uiRequestEventMessage.getMappable() instanceof CashOutUser) {
            CashOutUser cashOutUser = (CashOutUser)uiRequestEventMessage.getMappable();
            User user = store.getUser(cashOutUser.getUser());
            // Membership in an active time-based tip pool is checked before any permission, so
            // such a user is refused whatever the caller's rights.
            if(!isPartOfActiveTimeBasedTipPool(store, user)) {
                boolean hasOpenOrders = Manager.getOrderManager().hasOpenOrders(user);
                // Example: a caller holding CASH_OUT_OTHERS and CASH_OUT_USER_NO_OPEN_ORDERS
                // cashing out someone else is not authorized by this line. The next check then
                // authorizes only if that person has no open orders, and otherwise sets the
                // OPEN_ORDERS_CONFIRM error.
                boolean authorized = (Manager.getUser().equals(user) && Manager.getUser().isGranted("CASH_OUT_USER")) || (Manager.getUser().isGranted("CASH_OUT_OTHERS") && !Manager.getUser().isGranted("CASH_OUT_USER_NO_OPEN_ORDERS"));
                if(!authorized && (Manager.getUser().equals(user) || Manager.getUser().isGranted("CASH_OUT_OTHERS")) && Manager.getUser().isGranted("CASH_OUT_USER_NO_OPEN_ORDERS")) {
                    if(hasOpenOrders) {
                        status.setError(true);
                        status.setMessage(rb.getString("OPEN_ORDERS_CONFIRM"));
                    } else {
                        authorized = true;
                    }
                }
                // The request's own CASH_OUT_OTHERS check, which records into status, is reached
                // only when nothing above authorized and there are no open orders.
                if(authorized || (!hasOpenOrders && uiRequestEventMessage.isGranted(store, "CASH_OUT_OTHERS", status))) {
                    // Open orders block only while unconfirmed. With confirmedOpenOrders set, the
                    // cash out proceeds even though orders remain open.
                    if(hasOpenOrders && !cashOutUser.isConfirmedOpenOrders()) {
                        Application.generatePromptFor("promptYesNo", "confirmedOpenOrders", status);
                        status.setMessage(rb.getString("OPEN_ORDERS_EXIST_CONFIRM"));
                    } else {
                        store.cashOutUser(uiRequestEventMessage, terminal, Manager.getOrderManager(), Manager.getUser(), status);
                    }
                }
            } else {
                status.setError(true);
                status.setMessage(rb.getString("TIP_POOL_CASH_OUT_USER_X_USE_TIP_POOLING", new String[] {user.toString()}));
            }
            // The terminal status is broadcast even when the cash out was refused or only
            // prompted.
            Manager.sendTerminalStatus();
        } else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        return Application.generateResponseMessage(uiRequestEventMessage, status);
    }

    /**
     * Previews a user cash out report. It first runs the same pending-update and synchronisation
     * checks as the drawer preview. It then builds a fresh record for the user in the current
     * batch, applies a temporary cash out, reads the report and undoes the cash out, all under the
     * cash in/out lock. Users cashed in to a tip pool, or callers lacking the view grants, get an
     * error message instead.
     */
    private static UIResponseEventMessage cashOutUserView(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage r = null;
        Status status = new Status();
        ArrayList<String> report = null;
        if(uiRequestEventMessage.getMappable() instanceof CashOutUser) {
            CashOutUser cashOutUser = (CashOutUser)uiRequestEventMessage.getMappable();
            ResourceBundle rb = Selnoto.getResourceBundle();
            String message = null;
            User user = store.getUser(cashOutUser.getUser());
            try{
                // Unlike the drawer preview, pending updates are checked for this user only, and
                // all cash in/outs are synchronised rather than one drawer's.
                if(Configuration.isCashInOutDoNotVerifySynch() || 
                        (!Manager.getStoreManager().hasUpdatesPending(user, true, false, status) &&
                        Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                        Manager.getStoreManager().synchronizeAllCashInOut(false, status))) {
                    synchronized (store.getCashInOutLock()) {
                        if(!store.isCashedInTipPool(user)) {
                            boolean hasOpenOrders = Manager.getOrderManager().hasOpenOrders(user);
                            // CASH_OUT_USER_VIEW_NO_OPEN_ORDERS counts only when the user has no
                            // open orders, and CASH_OUT_USER_VIEW is tried if that fails. Both
                            // checks share status.
                            boolean authorized = (!hasOpenOrders && uiRequestEventMessage.isGranted(store, "CASH_OUT_USER_VIEW_NO_OPEN_ORDERS", status)) || uiRequestEventMessage.isGranted(store, "CASH_OUT_USER_VIEW", status);
                            if(authorized) {
                                // Build the report on a temporary cash out, then roll it back
                                com.selnoto.touchscreen.CashInOut cashInOut = new com.selnoto.touchscreen.CashInOut(store, user, store.getBatchId());
                                try {
                                    cashInOut.preCashOut(Manager.getOrderManager(), null);
                                    report = cashInOut.getReport(Manager.getOrderManager(), true, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                    report.add(0, "*********************************************");
                                    report.add(1, "**********  CASH OUT PREVIEW ONLY  **********");
                                    report.add(2, "*********************************************");
                                    report.add(3, "");
                                } catch (Exception e) {
                                    Log.e(e);
                                } finally {
                                    cashInOut.undoPreCashOut();
                                }
                            } else {
                                // A refusal is answered with the OPEN_ORDERS_CONFIRM text as an
                                // error.
                                message = rb.getString("OPEN_ORDERS_CONFIRM");
                            }
                        } else {
                            message = rb.getString("TIP_POOL_CASH_OUT_USER_X_USE_TIP_POOLING", new String[] {user.toString()});
                        }
                    }
                    if(message == null) {
                        r = Application.generateResponseMessage(uiRequestEventMessage, new MappableList(report));
                    } else {
                        status.setError(true);
                        status.setMessage(message);
                    }
                } 
                // A failed synchronisation leaves r null, so the status filled by those checks is
                // returned.
                if(r == null) {
                    r = Application.generateResponseMessage(uiRequestEventMessage, status);
                }
            } catch (Exception e) {
                Log.e(e);
                r = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, e.getMessage()));
            }
        } else {
            r = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return r;
    }

    /**
     * Builds the top cash management menu. Each button's URL ends in a token that handleRequest
     * routes on. The cash drawers button appears when the terminal has drawers, or remote
     * management is on and the store has drawers, or else when the user may handle postponed cash
     * outs and one exists. Reports and status are always listed but disabled in demo mode.
     */
    private static UIResponseEventMessage getCashManagementMenu(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        ArrayList<Mappable> buttons = new ArrayList<Mappable>();
        ResourceBundle rb = ResourceBundle.getInstance(Manager.getUser().getLocale());
        User user = Manager.getUser();
        
        boolean allowCashDrawerCashInOuts = false;
        // Example: a terminal with no drawers and remote management off still shows the button if
        // a postponed cash out exists and the user holds CASH_OUT_CASH_DRAWER_POSTPONED.
        if(terminal.getCashDrawerCount() > 0 || (Boolean.parseBoolean(store.getParam("ALLOW_REMOTE_CASH_DRAWER_MANAGEMENT")) && store.getCashDrawers().hasMoreElements())){
            allowCashDrawerCashInOuts = true;
        } else {
            if(user.isGranted("CASH_OUT_CASH_DRAWER_POSTPONED")) {
                Vector<com.selnoto.CashInOut> cashedOuts = store.getCashedOutCashInOut();
                for(com.selnoto.CashInOut cashInOut : cashedOuts) {
                    if(cashInOut.isCashDrawerCashOutPostponed()) {
                        allowCashDrawerCashInOuts = true;
                        break;
                    }
                }
            }
        }
        
        if(allowCashDrawerCashInOuts) {
            buttons.add(new Button("CASH_DRAWERS", rb.getString("CASH_DRAWERS"), "cash", "GET", "http://localhost/rest/internal/ui/cashInOut/cashDrawer"));
        }
        
        // The users button is omitted when the NO_USER_CASH_OUTS store parameter is true.
        if(!Boolean.parseBoolean(store.getParam("NO_USER_CASH_OUTS"))) {
            Vector users = store.getUsersNotCashedOut();
            // The button starts disabled. It is enabled only outside demo mode, when someone is
            // still to be cashed out, and when the user holds CASH_OUT_OTHERS or is in that list.
            boolean disabled = true;
            if(!Selnoto.isDemoMode() && !users.isEmpty()){
                if ((user.isGranted("CASH_OUT_OTHERS") || users.contains(user))){
                    disabled = false;
                }
            }
            Button button = new Button("USERS", rb.getString("USERS"), "admin", "GET", "http://localhost/rest/internal/ui/cashInOut/user");
            button.setDisabled(disabled);
            buttons.add(button);
        }
        // Tip pooling appears only when the MODULE_TIP_POOLING store parameter is true.
        if(Boolean.parseBoolean(store.getParam("MODULE_TIP_POOLING"))) {
            buttons.add(new Button("TIP_POOLING", rb.getString("TIP_POOLING"), "tips", "GET", "http://localhost/rest/internal/ui/cashInOut/tipPool"));
        }
        Button button = new Button("REPORTS", rb.getString("REPORTS"), "report", "GET", "http://localhost/rest/internal/ui/cashInOut/reportsMenu");
        button.setDisabled(Selnoto.isDemoMode());
        buttons.add(button);
        button = new Button("STATUS", rb.getString("STATUS"), "system-status", "GET", "http://localhost/rest/internal/ui/cashInOut/status");
        button.setDisabled(Selnoto.isDemoMode());
        buttons.add(button);

        return Application.generateResponseMessage(uiRequestEventMessage, buttons);
    }

    /**
     * With no path token the safe is resolved by the store's default.
     */
    private static UIResponseEventMessage getInterimDepositMenu(UIRequestEventMessage uiRequestEventMessage, Store store) throws Exception {
        return getInterimDepositMenu(uiRequestEventMessage, store, null);
    }

    /**
     * Returns the currency settings for an interim deposit form. A given safe id is looked up, and
     * a missing safe becomes a "Safe not found" error. Otherwise the store's cash drawer cash out
     * safe is used, and that lookup may report an error through status. A safe using a breakdown
     * adds the key promptForBreakDown, holding the store currency code.
     */
    private static UIResponseEventMessage getInterimDepositMenu(UIRequestEventMessage uiRequestEventMessage, Store store, String safeRemoteId) throws Exception {
        MappableMap mapBacked = new MappableMap(new HashMap<String, Object>());
        Status status = new Status();
        Safe safe = null;
        // An empty id string is treated the same as no id.
        if(safeRemoteId != null && !safeRemoteId.isEmpty()) {
            safe = (Safe)store.getSafe(Long.parseLong(safeRemoteId));
            if(safe == null) {
                status.setError(true);
                status.setMessage("Safe not found");
            }
        } else {
            safe = store.getCashDrawerCashOutSafe(status);
        }
        UIResponseEventMessage uiResponseEventMessage;
        if(status.isSuccess()) {
            // A null default safe is allowed: the currency keys are still sent, just without
            // promptForBreakDown.
            if(safe != null && safe.useBreakDown()) {
                mapBacked.getMap().put("promptForBreakDown", store.getCurrencyCode());
            }
            mapBacked.getMap().put("currencyCode", store.getCurrencyCode());
            mapBacked.getMap().put("currencyCodes", store.getCurrencyCodes());
            uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, mapBacked);
        } else {
            uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, status);
        }
        return uiResponseEventMessage;
    }

    /**
     * Returns the currency settings and the petty cash types, sorted, with an extra "other" type
     * named from the user's resource bundle. Each type's map is annotated with one status drawn
     * from the current user's authorisation requests for that type name.
     */
    private static UIResponseEventMessage getPettyCashMenu(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        MappableMap mapBacked = new MappableMap(new HashMap<String, Object>());
        ResourceBundle rb = ResourceBundle.getInstance(Manager.getUser().getLocale());
        User user = Manager.getUser();
        TreeSet<com.selnoto.CashInOutPettyCashType> pettyCashTypes = new TreeSet<com.selnoto.CashInOutPettyCashType>();
        ArrayList<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
        MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
        mapBacked.getMap().put("currencyCode", store.getCurrencyCode());
        mapBacked.getMap().put("currencyCodes", store.getCurrencyCodes());
        mapBacked.getMap().put("types", types);
        Vector<com.selnoto.CashInOutPettyCashType> entities = store.getCashInOutPettyCashTypes();
        for(CashInOutPettyCashType cashInOutPettyCashType : entities) {
            pettyCashTypes.add((com.selnoto.CashInOutPettyCashType)cashInOutPettyCashType);
        }
        // The "other" entry is a new, unsaved type. If a stored type compares equal to it,
        // TreeSet.add keeps the stored one and discards this one.
        com.selnoto.CashInOutPettyCashType cashInOutPettyCashType = new com.selnoto.CashInOutPettyCashType();
        cashInOutPettyCashType.setName(rb.getString("OTHER_PETTY_CASH_TYPE"));
        pettyCashTypes.add(cashInOutPettyCashType);
        for(com.selnoto.CashInOutPettyCashType pettyCashType : pettyCashTypes) {
            Map<String, Object> map = pettyCashType.write(mappingFactoryAdapter, false);
            // The map joins the list before authRequestStatus is put into it. Because the list
            // holds the same map object, the later put still appears in the response.
            types.add(map);
            Enumeration enm = store.getAuthRequests("PETTY_CASH_TYPE", pettyCashType.getName());
            Integer authRequestStatus = null;
            while(enm.hasMoreElements()) {
                AuthRequest at = (AuthRequest)enm.nextElement();
                // Only requests created by the current user count.
                if(at.getCreator().equals(user)) {
                    // Picks one status: the first one seen, then -1 overrides anything, and -2
                    // overrides 0. Example: 0 then -2 gives -2; 0, -1, -2 ends at -1; 1 then 0
                    // stays 1. The null check comes first so intValue is never called on null.
                    if(authRequestStatus == null || at.getStatus() == -1  || (at.getStatus() == -2 && authRequestStatus.intValue() == 0)) {
                        authRequestStatus = at.getStatus();
                    }
                }
            }
            if(authRequestStatus != null) {
                map.put("authRequestStatus", authRequestStatus);
            }
        }
        return Application.generateResponseMessage(uiRequestEventMessage, mapBacked);
    }

    /**
     * Buttons for the cashed-out report lists. Users always appears; cash drawers only if the
     * store has any; tip pooling only with MODULE_TIP_POOLING.
     */
    private static UIResponseEventMessage getReportsMenu(UIRequestEventMessage uiRequestEventMessage, Store store) throws Exception {
        ArrayList<Mappable> buttons = new ArrayList<Mappable>();
        ResourceBundle rb = ResourceBundle.getInstance(Manager.getUser().getLocale());
        if(store.getCashDrawers().hasMoreElements()){
            buttons.add(new Button("CASH_DRAWERS", rb.getString("CASH_DRAWERS"), "cash",  "GET", "http://localhost/rest/internal/ui/cashInOut/cashedOutCashDrawers"));
        }
        buttons.add(new Button("USERS", rb.getString("USERS"), "admin",  "GET", "http://localhost/rest/internal/ui/cashInOut/cashedOutUsers"));
        if(Boolean.parseBoolean(store.getParam("MODULE_TIP_POOLING"))) {
            buttons.add(new Button("TIP_POOLING", rb.getString("TIP_POOLING"), "tips",  "GET", "http://localhost/rest/internal/ui/cashInOut/cashedOutTipPools"));
        }
        return Application.generateResponseMessage(uiRequestEventMessage, buttons);
    }
    
    /**
     * Reports the NO_USER_CASH_OUTS store parameter, with a missing value read as false.
     */
    private static UIResponseEventMessage noUserCashOuts(UIRequestEventMessage uiRequestEventMessage, Store store) throws Exception {
        return Application.generateResponseMessage(uiRequestEventMessage, new MappableBoolean(Boolean.parseBoolean(store.getParam("NO_USER_CASH_OUTS"))));
    }

    /**
     * Synchronises all cash in/outs first, then lists cashed-out drawer records. Users with both
     * CLOSE_STORE and CASH_OUT_CASH_DRAWER_VIEW get every record, others only their own. A failed
     * synchronisation returns its status.
     */
    private static UIResponseEventMessage getCashedOutCashDrawers(UIRequestEventMessage uiRequestEventMessage, Store store) throws Exception {
        UIResponseEventMessage r;
        Status status = new Status();
        User user = Manager.getUser();
        if(Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {
            Vector<com.selnoto.CashInOut> cashInOuts = (user.isGranted("CLOSE_STORE") && user.isGranted("CASH_OUT_CASH_DRAWER_VIEW")) ? store.getCashedOutCashDrawerCashInOut():store.getCashedOutCashDrawerCashInOut(user);
            r = Application.generateResponseMessage(uiRequestEventMessage, new MappableList(cashInOuts));
        } else {
            r = Application.generateResponseMessage(uiRequestEventMessage, status);
        }
        return r;
    }
    
    /**
     * Same pattern for user cash outs. The store-wide list needs CLOSE_STORE plus either user view
     * grant, otherwise only the current user's records are listed.
     */
    private static UIResponseEventMessage getCashedOutUsers(UIRequestEventMessage uiRequestEventMessage, Store store) throws Exception {
        UIResponseEventMessage r;
        Status status = new Status();
        User user = Manager.getUser();
        if(Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {
            Vector<com.selnoto.CashInOut> cashInOuts = (user.isGranted("CLOSE_STORE") && (user.isGranted("CASH_OUT_USER_VIEW") || user.isGranted("CASH_OUT_USER_VIEW_NO_OPEN_ORDERS"))) ? store.getCashedOutUserCashInOut():store.getCashedOutUserCashInOut(user);
            r = Application.generateResponseMessage(uiRequestEventMessage, new MappableList(cashInOuts));
        } else {
            r = Application.generateResponseMessage(uiRequestEventMessage, status);
        }
        return r;
    }
    
    /**
     * Tip pool cash outs are all or nothing. Without CLOSE_STORE and a user view grant, an empty
     * list is returned.
     */
    private static UIResponseEventMessage getCashedOutTipPools(UIRequestEventMessage uiRequestEventMessage, Store store) throws Exception {
        UIResponseEventMessage r;
        Status status = new Status();
        User user = Manager.getUser();
        if(Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {
            Vector cashInOuts = (user.isGranted("CLOSE_STORE") && (user.isGranted("CASH_OUT_USER_VIEW") || user.isGranted("CASH_OUT_USER_VIEW_NO_OPEN_ORDERS"))) ? store.getCashedOutTipPoolCashInOut():new Vector();
            r = Application.generateResponseMessage(uiRequestEventMessage, new MappableList(cashInOuts));
        } else {
            r = Application.generateResponseMessage(uiRequestEventMessage, status);
        }
        return r;
    }
    
    /**
     * True when any of the user's tip pool records is time based and its pool id is a key in the
     * store's active tip pools. The loop stops at the first match, and a user with no records gets
     * false.
     */
    private static boolean isPartOfActiveTimeBasedTipPool(Store store, User user) {
        boolean partOfActiveTimeBasedTipPool = false;
        Hashtable activeTipPools = store.getActiveTipPools();
        Enumeration<com.selnoto.CashInOut> enm = store.getTipPoolCashInOut(user).elements();
        while(enm.hasMoreElements() && !partOfActiveTimeBasedTipPool) {
            com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut)enm.nextElement();
            if(cashInOut.isTipPoolTimeBased() && activeTipPools.containsKey(cashInOut.getTipPoolRemoteId())) {
                partOfActiveTimeBasedTipPool = true;
            }
        }
        return partOfActiveTimeBasedTipPool;
    }
    
    /**
     * Builds a status text at the receipt printer's width. It starts with a banner, followed by
     * sections for cashed-in drawers, postponed drawer cash outs and users not cashed out. Each
     * section is printed only when it has entries. Orders are synchronised first, and if that
     * fails the status is returned instead of the text.
     */
    private static UIResponseEventMessage cashInOutStatus(UIRequestEventMessage uiRequestEventMessage, Store store) {
        UIResponseEventMessage r;
        Status status = new Status();
        if(Manager.getStoreManager().synchronizeAllOrders(status, true)) {
            int wd = Configuration.getReceiptPrinterCharsPerLine();
            ArrayList<String> ss = new ArrayList<String>();
            ss.add(Formatter.lpad("", '*', wd));
            ss.add(Formatter.center(" CASH MANAGEMENT SYSTEM STATUS ", '*', wd));
            ss.add(Formatter.lpad("", '*', wd));
            ss.add("");

            // Entries are collected before printing so that each heading appears only when its
            // list is non-empty.
            ArrayList cashedInCashDrawers = new ArrayList();
            ArrayList postponedCashInOuts = new ArrayList();
            ArrayList usersNotCashedOut = new ArrayList();

            Enumeration<com.selnoto.touchscreen.CashDrawer> enm = store.getCashDrawers();
            while(enm.hasMoreElements()) {
                CashDrawer cashDrawer = (CashDrawer)enm.nextElement();
                if(store.isCashedIn(cashDrawer)) {
                    cashedInCashDrawers.add(cashDrawer);
                }
            }

            // Only records flagged as postponed drawer cash outs are kept from all cashed-out
            // records.
            Vector<CashInOut> cashedOuts = store.getCashedOutCashInOut();
            for(CashInOut cio : cashedOuts) {
                if(cio.isCashDrawerCashOutPostponed()) {
                    postponedCashInOuts.add(cio);
                }
            }

            Vector users = store.getUsersNotCashedOut();
            for(Object u : users) {
                usersNotCashedOut.add((User)u);
            }

            if(!cashedInCashDrawers.isEmpty()) {
                ss.add(Formatter.rpad("Cashed In Drawers: ", ' ', wd));
                ss.add("");
                for(Object cd : cashedInCashDrawers) {
                    ss.add(Formatter.rpad(((CashDrawer)cd).getName(), ' ', wd));
                }
                ss.add("");
            }

            if(!postponedCashInOuts.isEmpty()) {
                ss.add(Formatter.rpad("Postponed Cash Drawer Cash Outs: ", ' ', wd));
                ss.add("");
                for(Object cio : postponedCashInOuts) {
                    // Each postponed line joins the drawer name and the user with " - ".
                    ss.add(Formatter.rpad(((CashInOut)cio).getCashDrawer().getName() + " - " + ((CashInOut)cio).getUser(), ' ', wd));
                }
                ss.add("");
            }

            if(!usersNotCashedOut.isEmpty()) {
                ss.add(Formatter.rpad("Users Not Cashed Out: ", ' ', wd));
                ss.add("");
                for(Object u : usersNotCashedOut) {
                    ss.add(Formatter.rpad(((User)u).getName(), ' ', wd));
                }
                ss.add("");
            }
            r = Application.generateResponseMessage(uiRequestEventMessage, new MappableList(ss));
        } else {
            r = Application.generateResponseMessage(uiRequestEventMessage, status);
        }
        return r;
    }

    /**
     * With no safe id, an interim deposit uses the store's default safe.
     */
    private static UIResponseEventMessage addPettyCash(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        return addPettyCash(uiRequestEventMessage, store, terminal, null);
    }

    /**
     * Records petty cash or an interim deposit against a drawer the current user is cashed in on.
     * For a deposit, the amount is first recorded on the safe. The petty cash entry is then added,
     * the drawer opened and receipts printed as the store parameters say. A user not cashed in on
     * the drawer gets an error naming whether the drawer is cashed in by others or not at all.
     */
    private static UIResponseEventMessage addPettyCash(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, String safeRemoteId) throws Exception {
        UIResponseEventMessage r;
        ResourceBundle rb = ResourceBundle.getInstance(Manager.getUser().getLocale());
        Status status = new Status();
        User user = Manager.getUser();
        User validationUser = uiRequestEventMessage.getForcedByUser(store);
        if(uiRequestEventMessage.getMappable() instanceof PettyCash) {
            PettyCash pettyCash = (PettyCash)uiRequestEventMessage.getMappable();
            // A type holding only a name, used to build the authorisation parameters. A missing
            // type name becomes the localized "other" name, matching the menu's extra entry.
            CashInOutPettyCashType cashInOutPettyCashType = new CashInOutPettyCashType();
            cashInOutPettyCashType.setName(pettyCash.getType() == null ? rb.getString("OTHER_PETTY_CASH_TYPE"):pettyCash.getType());
            // Order of checks: a deposit tries MAKE_INTERIM_DEPOSIT first. APPLY_PETTY_CASH with
            // the type parameters is asked for ordinary entries, or when the deposit grant fails.
            if((pettyCash.isInterimDeposit() && uiRequestEventMessage.isGranted(store, "MAKE_INTERIM_DEPOSIT", status)) || uiRequestEventMessage.isGranted(store, store, "APPLY_PETTY_CASH", AuthRequest.getAuthParams(cashInOutPettyCashType), status)) {
                CashDrawer cashDrawer = (CashDrawer)store.getCashDrawer(pettyCash.getCashDrawer());
                if(store.isCashedIn(user, cashDrawer)) {
                    if(pettyCash.isInterimDeposit()) {
                        Safe safe = null;
                        if(safeRemoteId != null && !safeRemoteId.isEmpty()) {
                            safe = (Safe)store.getSafe(Long.parseLong(safeRemoteId));
                            if(safe == null) {
                                status.setError(true);
                                status.setMessage("Safe not found");
                            }
                        } else {
                            // The store's default safe lookup can set an error in status, which
                            // stops the steps below.
                            safe = store.getCashDrawerCashOutSafe(status);
                        }
                        if(status.isSuccess()) {
                            if(safe != null) {
                                // A safe with a breakdown takes the posted cash breakdown.
                                // Otherwise it takes the amount negated, so an amount of 20 is
                                // passed as -20.
                                com.selnoto.Safe.DepositWithdrawal depositWithdrawal = safe.useBreakDown() ? safe.addDepositWithdrawal(pettyCash.getCurrencyCode(), terminal, user, validationUser, false, pettyCash.getCashBreakDown()) : safe.addDepositWithdrawal(pettyCash.getCurrencyCode(), terminal, user, validationUser, false, -pettyCash.getAmount());
                                // The safe is queued for saving and its new deposit/withdrawal
                                // fired as an event.
                                Manager.getStoreManager().saveStoreLater(safe);
                                Manager.getStoreManager().fireEvent(depositWithdrawal);
                            }
                        }
                    }
                    // A failed safe lookup stops here, so no petty cash is recorded and the drawer
                    // stays closed.
                    if(status.isSuccess()) {
                        // Interim deposits are stored with an empty type string. Ordinary entries
                        // keep the posted type, which may be null.
                        CashInOutPettyCash cashInOutPettyCash = store.addPettyCash((CashDrawer)store.getCashDrawer(pettyCash.getCashDrawer()), user, terminal, pettyCash.getAmount(), pettyCash.getNote(), pettyCash.isInterimDeposit() ? "":pettyCash.getType(), pettyCash.isInterimDeposit(), pettyCash.getCurrencyCode());
                        cashDrawer.openDrawer(terminal);
                        if(pettyCash.isInterimDeposit()) {
                            // The receipt and its copy are separate parameters, so enabling both
                            // prints twice.
                            if(Boolean.parseBoolean(store.getParam("PRINT_INTERIM_DEPOSIT_RECEIPT"))) {
                                Selnoto.printPettyCash(cashInOutPettyCash);
                            }
                            if(Boolean.parseBoolean(store.getParam("PRINT_INTERIM_DEPOSIT_RECEIPT_COPY"))) {
                                Selnoto.printPettyCash(cashInOutPettyCash);
                            }
                        } else if(Boolean.parseBoolean(store.getParam("PRINT_PETTY_CASH_RECEIPT"))) {
                            Selnoto.printPettyCash(cashInOutPettyCash);
                        }
                    }
                } else {
                    // The drawer is cashed in, but not by this user.
                    if(store.isCashedIn(cashDrawer)) {
                        status.setError(true);
                        status.setMessage(rb.getString("CASH_DRAWER_USER_NOT_ASSIGNED"));
                    } else {
                        status.setError(true);
                        status.setMessage(rb.getString("CASH_DRAWER_NOT_CASHED_IN"));
                    }
                }
            }
            r = Application.generateResponseMessage(uiRequestEventMessage, status);
        } else {
            r = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return r;
    }

    /**
     * Renders the drawer report of a posted record that is already cashed out; detailed picks the
     * long or short form. Demo mode returns the canned report. A body of the wrong type returns an
     * error.
     */
    private static UIResponseEventMessage cashedOutCashDrawerView(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, boolean detailed) throws Exception {
        ArrayList<String> report = null;
        UIResponseEventMessage r = null;
        if(!Selnoto.isDemoMode()) {
            // Here the posted body is itself the stored cash in/out type, not a request wrapper.
            if(uiRequestEventMessage.getMappable() instanceof com.selnoto.touchscreen.CashInOut){
                report = ((com.selnoto.touchscreen.CashInOut)uiRequestEventMessage.getMappable()).getCashDrawerReport(Manager.getOrderManager(), detailed, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
            } else {
                r = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            report = Reports.getDemoViewCashOutReport();
        }
        return report != null ? Application.generateResponseMessage(uiRequestEventMessage, new MappableList(report)):r;
    }

    /**
     * Works like the drawer view but renders the posted record's user report.
     */
    private static UIResponseEventMessage cashedOutUserView(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, boolean detailed) throws Exception {
        ArrayList<String> report = null;
        UIResponseEventMessage r = null;
        if(!Selnoto.isDemoMode()) {
            if(uiRequestEventMessage.getMappable() instanceof com.selnoto.touchscreen.CashInOut){
                report = ((com.selnoto.touchscreen.CashInOut)uiRequestEventMessage.getMappable()).getReport(Manager.getOrderManager(), detailed, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
            } else {
                r = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            report = Reports.getDemoViewCashOutReport();
        }
        return report != null ? Application.generateResponseMessage(uiRequestEventMessage, new MappableList(report)):r;
    }
    
    /**
     * Hands the posted CashOutTipPool, the pool id from the path and the current user to the
     * store, which records the outcome in status. The true argument is passed through as given.
     */
    private static UIResponseEventMessage cashOutTipPool(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, String tipPoolRemoteId) throws Exception {
        Status status = new Status();
        if(uiRequestEventMessage.getMappable() instanceof CashOutTipPool) {
            CashOutTipPool cashOutTipPool = (CashOutTipPool)uiRequestEventMessage.getMappable();
            User user = Manager.getUser();
            if(status.isSuccess()) {
                store.cashOutTipPool(uiRequestEventMessage, cashOutTipPool, tipPoolRemoteId, user, terminal, true, status);
            }
        } else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        return Application.generateResponseMessage(uiRequestEventMessage, status);
    }

    private static UIResponseEventMessage getTipPoolInfo(UIRequestEventMessage uiRequestEventMessage, Store store) throws Exception {
        // Returns the store's active tip pools map wrapped as a mappable.
        return Application.generateResponseMessage(uiRequestEventMessage, new MappableMap(store.getActiveTipPools()));
    }

    /**
     * Adds the users (id to weight) to the named pool, a new one when no id is given; each member
     * is a cash in/out saved and sent as the others are.
     */
    private static UIResponseEventMessage tipPoolAddUsers(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        if(uiRequestEventMessage.getMappable() instanceof MappableMap) {
            Map map = ((MappableMap)uiRequestEventMessage.getMappable()).getMap();
            // Without tipPoolRemoteId a new id is generated from the terminal, starting a new
            // pool. With an id, the users join that pool.
            String tipPoolRemoteId = map.get("tipPoolRemoteId") == null ? StoreManager.generateRemoteId(terminal) : (String)map.get("tipPoolRemoteId");
            // One timestamp is shared by every member added in this call.
            Date date = new Date();
            // Holding the lock means no other holder of the cash in/out lock sees only part of
            // this call's additions.
            synchronized (store.getCashInOutLock()) {
                // "users" maps user id to weight. The cast is unchecked, so keys or values of
                // other types throw ClassCastException when read, and a missing "users" entry
                // throws NullPointerException.
                for(Map.Entry<Long, Integer> entry : ((Map<Long, Integer>)map.get("users")).entrySet()) {
                    com.selnoto.touchscreen.CashInOut cashInOut = new com.selnoto.touchscreen.CashInOut(store, store.getUser(entry.getKey()), store.getBatchId());
                    cashInOut.tipPoolAddUser(terminal, uiRequestEventMessage.getForcedByUser(store), tipPoolRemoteId, (String)map.get("tipPoolName"), entry.getValue(), date);
                    // Each member record is added to the store, fired as an event, then queued for
                    // saving.
                    store.add(cashInOut);
                    Manager.getStoreManager().fireEvent(cashInOut);
                    Manager.getStoreManager().saveStoreLater(cashInOut);
                }
            }
        } else {
            // A body that is not a map yields a generic error and adds no one.
            status = Application.generateErrorStatus("Invalid request.");
        }
        return Application.generateResponseMessage(uiRequestEventMessage, status);
    }
    
}
