/*
 * Handles cash-drawer sub-paths: a POSTed "noSale" that opens a drawer without a sale, and
 * "<id>/isLocked", "<id>/lock" or "<id>/unlock" GETs for remote locks. With the cash-in/out module
 * on, noSale picks a specific drawer by permission, cash-in state and drawer count. It may prompt
 * the client to choose instead of opening anything. With the module off, openDrawer pops the
 * drawer through a payment terminal or a receipt printer. Each successful open is recorded with
 * the NoSaleManager and fired as an activity event.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.device.EpsonT88;
import com.selnoto.device.Printer;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.NoSaleManager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class CashDrawerRest {
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, StringTokenizer st) throws Exception {
        UIResponseEventMessage result = null;

        // A path with no token after the controller's segment gives a null response.
        if (!st.hasMoreElements()) {
            return result;
        }

        String token = st.nextToken();

        switch (token) {
            case "noSale":
                if (!st.hasMoreTokens() && uiRequestEventMessage.isPost()) {
                    result = noSale(uiRequestEventMessage, store, terminal);
                }
                break;
            // Any token other than "noSale" is taken as a numeric drawer id followed by an action.
            // Long.parseLong throws NumberFormatException on a non-numeric id, and that exception
            // propagates.
            default:
                if (st.hasMoreTokens()) {
                    String action = st.nextToken();
                    switch (action) {
                        case "isLocked":
                            if (uiRequestEventMessage.isGet()) {
                                result = Application.generateResponseMessage(uiRequestEventMessage, new MappableBoolean(Manager.getRemoteLockEventManager().isCashDrawerLocked((CashDrawer) store.getCashDrawer(Long.parseLong(token)))));
                            }
                            break;
                        case "lock":
                            if (uiRequestEventMessage.isGet()) {
                                // Locks requested here never force, because the force argument is
                                // always false.
                                result = lock(uiRequestEventMessage, store, false, token);
                            }
                            break;
                        case "unlock":
                            if (uiRequestEventMessage.isGet()) {
                                result = unlock(uiRequestEventMessage, store, token);
                            }
                            break;
                    }
                }
                break;
        }

        return result;
    }

    private static UIResponseEventMessage noSale(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage result;
        // The body must be a NoSale for this same terminal; otherwise an "Invalid request." error
        // is returned.
        if (uiRequestEventMessage.getMappable() instanceof NoSaleManager.NoSale) {
            NoSaleManager.NoSale noSale = (NoSaleManager.NoSale) uiRequestEventMessage.getMappable();
            if (terminal.getId() == noSale.getTerminal()) {
                User user = Manager.getUser();
                User forcingUser = uiRequestEventMessage.getForcedByUser(store);
                Status status = new Status();
                if (Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"))) {
                    CashDrawer cashDrawer = null;
                    // A fresh Status is passed here so that a missing NO_SALE grant does not mark
                    // the response as failed; the NO_SALE_WHEN_ASSIGNED check that follows uses
                    // the real status.
                    if (uiRequestEventMessage.isGranted(store, "NO_SALE", new Status())) {
                        if (noSale.getCashDrawer() != null) {
                            cashDrawer = (CashDrawer) store.getCashDrawer(noSale.getCashDrawer());
                        } else {
                            Vector<com.selnoto.CashDrawer> cashDrawers = terminal.getCashDrawersVector();
                            // With exactly one drawer on the terminal, it is used directly. With
                            // zero or several, the drawers are serialised and a
                            // promptForCashDrawer prompt is attached to status, cashDrawer stays
                            // null, and nothing is opened.
                            if (cashDrawers.size() == 1) {
                                cashDrawer = (CashDrawer) cashDrawers.firstElement();
                            } else {
                                MappingFactoryAdapter sessionAdapter = new MappingFactoryAdapter(store, store, store);
                                ArrayList list = new ArrayList<>();
                                for (com.selnoto.CashDrawer cd : cashDrawers) {
                                    list.add(cd.write(sessionAdapter, false));
                                }
                                Log.p("promptForCashDrawer (NO_SALE): ");
                                Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(new MappableList(list)));
                                Application.generatePromptFor("promptForCashDrawer", list, status);
                            }
                        }
                    } else if (uiRequestEventMessage.isGranted(store, "NO_SALE_WHEN_ASSIGNED", status)) {
                        if (noSale.getCashDrawer() == null) {
                            // Users holding only NO_SALE_WHEN_ASSIGNED choose among the drawers
                            // they are cashed in on at this terminal, rather than among all of the
                            // terminal's drawers.
                            Vector<com.selnoto.CashDrawer> cashDrawers = store.getCashedInCashDrawers(user, terminal);
                            if (cashDrawers.size() == 1) {
                                cashDrawer = (CashDrawer) cashDrawers.firstElement();
                            } else {
                                MappingFactoryAdapter sessionAdapter = new MappingFactoryAdapter(store, store, store);
                                ArrayList list = new ArrayList<>();
                                for (com.selnoto.CashDrawer cd : cashDrawers) {
                                    list.add(cd.write(sessionAdapter, false));
                                }
                                Log.p("promptForCashDrawer (NO_SALE_WHEN_ASSIGNED): ");
                                Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(new MappableList(list)));
                                Application.generatePromptFor("promptForCashDrawer", list, status);
                            }
                        } else {
                            cashDrawer = (CashDrawer) store.getCashDrawer(noSale.getCashDrawer());
                        }
                        // Covers an explicitly requested drawer, which may not be one the user
                        // cashed into. For example, asking for a drawer with no cash-in fails with
                        // CASH_IN_BEFORE_NO_SALE.
                        if (cashDrawer != null && !store.isCashedIn(user, cashDrawer)) {
                            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                            status.setError(true);
                            status.setMessage(resourceBundle.getString("CASH_IN_BEFORE_NO_SALE"));
                        }
                    }

                    // The drawer is opened, recorded and announced only when status is still
                    // successful and a drawer was resolved. A denied grant or a pending prompt
                    // leaves everything untouched.
                    if (status.isSuccess()) {
                        if (cashDrawer != null) {
                            cashDrawer.openDrawer(terminal, status);
                            Manager.getNoSaleManager().addNoSale(user.getId(), forcingUser != null ? Long.valueOf(forcingUser.getId()) : null, new Date(), terminal.getId(), cashDrawer.getId());
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.NO_SALE, user, cashDrawer));
                        }
                    }
                } else if (uiRequestEventMessage.isGranted(store, "NO_SALE", status)) {
                    // Without the module, status is replaced by openDrawer's result. The no-sale
                    // is logged with drawer id -1, because no specific drawer is involved.
                    status = openDrawer();
                    if (status.isSuccess()) {
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.NO_SALE, user));
                        Manager.getNoSaleManager().addNoSale(user.getId(), forcingUser != null ? Long.valueOf(forcingUser.getId()) : null, new Date(), terminal.getId(), -1L);
                    }
                }
                result = Application.generateResponseMessage(uiRequestEventMessage, status);


            } else {
                result = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            result = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return result;
    }

    /**
     * Prefers the payment terminal's client when one is configured and reports supportsOpenDrawer.
     * Otherwise it opens a printer connection and sends the drawer kick only to an EpsonT88. Any
     * other printer type returns a success status without sending anything.
     */
    private static Status openDrawer() {
        Status status;
        if (Manager.getTerminal().getPaymentTerminal() != null
                && Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()) != null
                && Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()).supportsOpenDrawer()) {
            try {
                status = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()).openDrawer();
                // A Status returned by the terminal client is forced to non-error; only an
                // exception is reported as OPEN_DRAWER_ERROR.
                status.setError(false);
            } catch (Exception e) {
                ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                Log.e(e);
                status = new Status();
                status.setError(true);
                status.setMessage(resourceBundle.getString("OPEN_DRAWER_ERROR"));
            }
        } else {
            status = new Status();
            PrinterConnection printerConnection = new PrinterConnection();
            try {
                printerConnection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                OutputStream os = printerConnection.getOutputStream();
                Printer printer = printerConnection.getPrinter();
                if (printer instanceof EpsonT88) {
                    ((EpsonT88) printer).openDrawer(os);
                }
            } catch (Exception e) {
                Log.e(e);
                ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                status.setError(true);
                status.setMessage(resourceBundle.getString("OPEN_DRAWER_ERROR"));
            } finally {
                // The connection is always closed, even after a failure. A failure while closing
                // is only logged and does not change the returned status.
                try {
                    printerConnection.close();
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
        }
        return status;
    }

    private static UIResponseEventMessage lock(UIRequestEventMessage uiRequestEventMessage, Store store, boolean force, String pos) throws Exception {
        Status status = new Status();
        CashDrawer cashDrawer = (CashDrawer) store.getCashDrawer(Long.parseLong(pos));
        // Synchronisation is verified unless the configuration disables cash-in/out sync
        // verification. Errors are reported through status, which becomes the response body.
        Manager.getRemoteLockEventManager().lockCashDrawer(cashDrawer, !Configuration.isCashInOutDoNotVerifySynch(), force, status);
        return Application.generateResponseMessage(uiRequestEventMessage, status);
    }

    private static UIResponseEventMessage unlock(UIRequestEventMessage uiRequestEventMessage, Store store, String pos) throws Exception {
        // Unlocking takes no status, and the response carries no body.
        CashDrawer cashDrawer = (CashDrawer) store.getCashDrawer(Long.parseLong(pos));
        Manager.getRemoteLockEventManager().unLockCashDrawer(cashDrawer);
        return Application.generateResponseMessage(uiRequestEventMessage);
    }

}
