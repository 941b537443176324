/*
 * Extends the base integration manager with touchscreen hooks: a remote-eyes activity listener, a
 * wine-emotion worker, OpenTable order notifications, external scheduling checks and MenuDrive
 * order pulls. initIntegrationManager builds the remote-eyes and wine-emotion managers from
 * configuration and store params; start then starts the wine-emotion worker, and paramsChanged
 * retunes or rebuilds it. Activity events fan out to the registered listeners while the listener
 * list is locked.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.util.EasyThread;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.touchscreen.ctuit.Ctuit;
import com.selnoto.touchscreen.hotschedules.HotSchedules;
import com.selnoto.touchscreen.menudrive.MenuDrive;
import com.selnoto.touchscreen.opentable.OpenTable;
import com.selnoto.touchscreen.sevenshifts.SevenShifts;
import com.selnoto.touchscreen.wineemotion.WineEmotionManager;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class IntegrationManager extends com.selnoto.IntegrationManager {
    protected Terminal terminal = null;
    protected RemoteEyesManager remoteEyesManager = null;
    protected WineEmotionManager wineEmotionManager = null;
    /**
     * Guarded by synchronizing on the list itself in add, remove and fire; null and duplicate
     * listeners are not stored.
     */
    protected final ArrayList<ActivityListener> activityListeners = new ArrayList<ActivityListener>();
    /**
     * One static EasyThread shared by all instances; OpenTable sends from add and print are queued
     * on it so the calling thread does not wait on the network.
     */
    private static final EasyThread easyThread = EasyThread.start("IntegrationManager");

    public IntegrationManager(Store store, Terminal terminal) {
        super(store);
        this.terminal = terminal;
    }

    /**
     * Calling it again rebuilds the remote-eyes manager only if its host or port changed, but
     * always shuts down and rebuilds the wine-emotion manager.
     */
    public synchronized void initIntegrationManager() {
        initRemoteEyesManager();
        initWineEmotionManager();
    }

    /**
     * True when any one of the three scheduling integrations is enabled; the argument must be a
     * touchscreen Store or the cast throws ClassCastException.
     */
    public static boolean useExternalScheduling(com.selnoto.Store store) {
        Store s = (Store)store;
        return HotSchedules.useHotSchedules(s) || Ctuit.useCtuit(s) || SevenShifts.useSevenShifts(s);
    }

    /**
     * The host argument is not used; only an existing wine-emotion manager is started.
     */
    public synchronized void start(String host) {
        if (wineEmotionManager != null) {
            wineEmotionManager.start("WineEmotionManager");
        }
    }

    public void shutdown() {
        if (wineEmotionManager != null) {
            wineEmotionManager.shutdown();
        }
    }

    /**
     * The current manager is kept only while host and port match the configuration; for example,
     * with the host unchanged and no port param, port defaults to 5088 and a manager built on 5088
     * is kept, while a blank host unregisters it and leaves none.
     */
    protected void initRemoteEyesManager() {
        String host = Configuration.getParam("TS_REMOTE_EYES_HOST");
        int port = Configuration.getIntegerParam("TS_REMOTE_EYES_PORT", 5088);
        if (remoteEyesManager != null && (!remoteEyesManager.getHost().equals(host) || remoteEyesManager.getPort() != port || host == null || host.length() == 0)) {
            removeActivityListener(remoteEyesManager);
            remoteEyesManager = null;
        }
        
        if (host != null && host.length() > 0 && remoteEyesManager == null) {
            remoteEyesManager = new RemoteEyesManager((Store)store, terminal, host, port);
            addActivityListener(remoteEyesManager);
        }
        
        // The debug flag is reapplied on every call, including when the manager is kept.
        if (remoteEyesManager != null) {
            remoteEyesManager.setDebug(Configuration.getBooleanParam("TS_REMOTE_EYES_DEBUG"));
        }
    }
    
    public WineEmotionManager getWineEmotionManager() {
        return wineEmotionManager;
    }
    
    /**
     * Any current manager is shut down and dropped first; a new one is created only on the
     * terminal whose id equals WINE_EMOTION_TERMINAL_ID, and it is not started here.
     */
    protected void initWineEmotionManager() {
        if (wineEmotionManager != null) {
            wineEmotionManager.shutdown();
            wineEmotionManager = null;
        }
        if (useWineEmotion(store)) {
            String teminalId = store.getParam("WINE_EMOTION_TERMINAL_ID");
            // parseLong sits outside the try, so a non-numeric terminal id param throws
            // NumberFormatException out of this method.
            if (teminalId != null && !teminalId.isEmpty() && terminal.getId() == Long.parseLong(teminalId)) {
                wineEmotionManager = new WineEmotionManager();
                wineEmotionManager.setSleepInterval(Configuration.getIntegerParam("WINE_EMOTION_SLEEP_INTERVAL", 5000));
            }
            // The REST client is restarted whenever wine emotion is enabled, on every terminal,
            // not only the one that gets the manager; any failure is ignored.
            try {
                com.selnoto.touchscreen.wineemotion.RestClient.restart(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), com.selnoto.touchscreen.wineemotion.RestClient.getUrl());
            } catch (Exception e) {
            }
        }
    }

    /**
     * A running manager is kept and only its sleep interval updated while wine emotion is enabled
     * and this terminal's network name equals WINE_EMOTION_TERMINAL_HOST; otherwise
     * initWineEmotionManager rebuilds it, selecting by terminal id instead. A null host param
     * fails the equals and forces a rebuild.
     */
    public void paramsChanged() {
        String host = store.getParam("WINE_EMOTION_TERMINAL_HOST");
        if (wineEmotionManager != null) {
            if (useWineEmotion(store) && terminal.getNetworkName().equals(host) && wineEmotionManager.isRunning()) {
                wineEmotionManager.setSleepInterval(Configuration.getIntegerParam("WINE_EMOTION_SLEEP_INTERVAL", 5000));
            } else {
                initWineEmotionManager();
            }
        } else if (useWineEmotion(store)) {
            initWineEmotionManager();
        }
        // start runs after every change, so a manager created by the rebuild is started here.
        start("IntegrationManager");
    }

    /**
     * OpenTable gets the order id only when the workstation is closing and the order is not new;
     * the send runs on easyThread.
     */
    public void add(final CustomerOrder customerOrder, boolean closeWorkstation) {
        if (closeWorkstation && OpenTable.useOpenTable((Store)store) && !customerOrder.isNew()) {
            easyThread.run(() -> OpenTable.sendOrderId((Store)store, customerOrder.getId()));
        }
    }

    public void print(final CustomerOrder customerOrder) {
        if (OpenTable.useOpenTable((Store)store) && !customerOrder.isNew()) {
            easyThread.run(() -> OpenTable.sendOrderId((Store)store, customerOrder.getId()));
        }
    }


    private boolean isMaster(String master) {
        boolean answer = false;
        try {
            InetAddress this_ = InetAddress.getLocalHost();
            InetAddress master_ = InetAddress.getByName(master);
            answer = this_.getHostAddress().equals(master_.getHostAddress());
        } catch (UnknownHostException ignore) {
        }
        return answer;
    }

    public void addActivityListener(ActivityListener listener) {
        synchronized (activityListeners) {
            if (listener != null && !activityListeners.contains(listener)) {
                activityListeners.add(listener);
            }
        }
    }

    public void removeActivityListener(ActivityListener listener) {
        synchronized (activityListeners) {
            activityListeners.remove(listener);
        }
    }

    /**
     * Listeners run in registration order on the caller's thread while the list lock is held, so
     * add and remove from other threads wait until the dispatch ends.
     */
    public void fireActivity(ActivityEvent activityEvent) {
        synchronized (activityListeners) {
            if (!activityListeners.isEmpty()) {
                for (ActivityListener activityListener : activityListeners) {
                    activityListener.fireActivity(activityEvent);
                }
            }
        }
    }

    /**
     * Only the first enabled integration is consulted, in the order HotSchedules, SevenShifts,
     * Ctuit, and with none enabled the user counts as scheduled. Every false result sets status to
     * error with a localized message that tells "not scheduled" apart from a logged communication
     * failure.
     */
    public boolean isScheduled(Store store, User user, Role role, Status status) {
        if (HotSchedules.useHotSchedules(store)) {
            ResourceBundle bundle = Selnoto.getResourceBundle();
            try {
                if (!HotSchedules.isScheduled(store, user, role)) {
                    status.setError(true);
                    status.setMessage(bundle.getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"));
                    return false;
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(bundle.getString("HOT_SCHEDULES_COMM_ERROR"));
                return false;
            }
        } else if (SevenShifts.useSevenShifts(store)) {
            ResourceBundle bundle = Selnoto.getResourceBundle();
            try {
                // SevenShifts is checked by user only; the role is not passed.
                if (!SevenShifts.isScheduled(store, user)) {
                    status.setError(true);
                    status.setMessage(bundle.getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"));
                    return false;
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(bundle.getString("SEVEN_SHIFTS_COMM_ERROR"));
                return false;
            }
        } else if (Ctuit.useCtuit(store)) {
            ResourceBundle bundle = Selnoto.getResourceBundle();
            try {
                if (!Ctuit.isScheduled(store, user, role)) {
                    status.setError(true);
                    status.setMessage(bundle.getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"));
                    return false;
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(bundle.getString("CTUIT_COMM_ERROR"));
                return false;
            }
        }
        return true;
    }

    /**
     * MenuDrive is polled only when both the new-orders and the confirm-order URL params are
     * non-empty.
     */
    public void getOnlineOrders() throws Exception {
        if (store.getParam("MENU_DRIVE_GET_NEW_ORDERS_URL") != null &&
                store.getParam("MENU_DRIVE_GET_NEW_ORDERS_URL").length() > 0 &&
                store.getParam("MENU_DRIVE_CONFIRM_ORDER_URL") != null &&
                store.getParam("MENU_DRIVE_CONFIRM_ORDER_URL").length() > 0) {
            MenuDrive.getNewOrders((Store)store);
        }
    }

    public void setBatchId(long batchId) {
    }

    public boolean printFiscalReceipt(CustomerOrder order, Status status) {
        return true;
    }

    public boolean printFiscalCreditNoteReceipt(CustomerOrder order, Status status) {
        return true;
    }

    public boolean printFiscalXReport(Status status) {
        return true;
    }

    public boolean printFiscalZReport(Status status) {
        return true;
    }

    public boolean reprintLastFiscalReceipt(Status status) {
        return true;
    }

    public boolean reprintLastFiscalCreditNote(Status status) {
        return true;
    }

    public String getLastFiscalInvoiceNumber(Status status) {
        return null;
    }

    public String getLastFiscalCreditNoteNumber(Status status) {
        return null;
    }
}
