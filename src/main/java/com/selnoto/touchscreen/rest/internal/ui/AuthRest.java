/*
 * Routes the authentication sub-paths of a UI request, "login", "logout" and "isGranted", taking
 * the next token from the tokenizer to pick the action and later tokens as its arguments. A login
 * is refused while the system is remotely locked or any cash drawer on this terminal is locked.
 * Otherwise the PIN from the path, or a posted User body, goes to the manager's login. Every
 * outcome is wrapped by Application.generateResponseMessage. A null return means the path matched
 * no handled form.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Status;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class AuthRest {
    /**
     * Returns null when there is no token, when the token is unknown, or when a case lacks the
     * arguments it needs. The tokenizer must already be positioned just past this controller's own
     * path segment.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, StringTokenizer st) throws Exception {
        UIResponseEventMessage result = null;
        if (st.hasMoreElements()) {
            String token = st.nextToken();
            switch (token) {
                case "login":
                    // The system lock is checked before any drawer is looked at, so a locked
                    // system always reports SYSTEM_LOCKED even if a drawer is also locked.
                    if (Manager.getRemoteLockEventManager().isSystemLocked()) {
                        result = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus(Selnoto.getResourceBundle().getString("SYSTEM_LOCKED")));
                    } else {
                        boolean cashDrawerLocked = false;
                        if (terminal.getCashDrawerCount() > 0){
                            Enumeration cashDrawers = terminal.getCashDrawers();
                            // The loop stops at the first locked drawer found; a terminal with
                            // zero drawers skips the scan and counts as unlocked.
                            while (cashDrawers.hasMoreElements() && !cashDrawerLocked) {
                                CashDrawer cashDrawer = (CashDrawer) cashDrawers.nextElement();
                                if (Manager.getRemoteLockEventManager().isCashDrawerLocked(cashDrawer)) {
                                    cashDrawerLocked = true;
                                }
                            }
                        }
                        if (cashDrawerLocked) {
                            result = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus(Selnoto.getResourceBundle().getString("CASH_DRAWER_LOCKED")));
                        } else {
                            // A PIN path token wins over a request body. For example, "login/1234"
                            // uses "1234" even on a POST. With no PIN and no POST, or with a body
                            // that is not a User, result stays null.
                            if (st.hasMoreTokens()) {
                                String pin = st.nextToken();
                                try {
                                    result = Application.generateResponseMessage(uiRequestEventMessage, Selnoto.getManager().login(pin));
                                } catch (Exception e) {
                                    // Only the PIN path catches exceptions, turning them into an
                                    // error Status with code 0 and the exception message.
                                    // Exceptions from the posted-User login propagate to the
                                    // caller.
                                    result = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, e.getMessage()));
                                }
                            } else if (uiRequestEventMessage.isPost()) {
                                if (uiRequestEventMessage.getMappable() instanceof User) {
                                    result = Application.generateResponseMessage(uiRequestEventMessage, Selnoto.getManager().login((User)uiRequestEventMessage.getMappable()));
                                }
                            }
                        }
                    }
                    break;
                case "logout":
                    result = Application.generateResponseMessage(uiRequestEventMessage, Selnoto.getManager().logout());
                    break;
                case "isGranted":
                    if (st.hasMoreTokens()) {
                        String grantName = st.nextToken();
                        // The optional second token is read with Boolean.parseBoolean, so any
                        // value other than a case-insensitive "true" gives false.
                        boolean isPin = false;
                        if (st.hasMoreTokens()) {
                            isPin = Boolean.parseBoolean(st.nextToken());
                        }
                        result = isGranted(uiRequestEventMessage, store, grantName, isPin);
                    }
                    break;
            }
            return result;
        }
        return result;
    }

    /**
     * When the user is granted, the matching User itself is returned as the response body.
     * Otherwise the Status that isGrantedReturnUser filled in is returned. An exception becomes an
     * error Status with code 0.
     */
    private static UIResponseEventMessage isGranted(UIRequestEventMessage uiRequestEventMessage, Store store, String grantName, boolean isPin) {
        UIResponseEventMessage result;
        Status status = new Status();
        try {
            User user = uiRequestEventMessage.isGrantedReturnUser(store, grantName, status);
            if (user != null) {
                result = Application.generateResponseMessage(uiRequestEventMessage, user);
            } else {
                result = Application.generateResponseMessage(uiRequestEventMessage, status);
            }
        } catch (Exception e) {
            result = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, e.getMessage()));
        }
        return result;
    }
}
