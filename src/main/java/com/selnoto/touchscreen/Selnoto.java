/*
 * Application singleton that starts the touchscreen app and offers static helpers for locale,
 * login checks, app files, discounts and petty cash printing. getInstance creates it only when a
 * current profile exists and starts a Load thread. load then runs once: it creates the Manager,
 * loads the store named by the profile's STORE_ID and starts the UI. Once the store is loaded, the
 * instance reacts to store and terminal events that ask for a parameters reload or a pending setup
 * timer. The instance, the Manager and the initialized, loaded and exiting flags are static and
 * shared.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.net.Security;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.IOException;
import java.io.OutputStream;

public class Selnoto implements EventObjectListener {
    private static final boolean demoMode = false;
    
    public static final int ADMIN_INVENTORY_SHRINK_MODE = -1;
    public static final int ADMIN_BAR_CODE_MODE = -2;
    public static final int ADMIN_AVAILABILITY_MODE = -3;
    public static final int ADMIN_MAIN_ITEM_PRICING_MODE = -4;    

    private static Selnoto selnoto; 
    private static Manager manager;
    
    /**
     * Set at the start of exitApplication and never cleared.
     */
    private static boolean exiting;
    private static boolean initialized;
    private static boolean loaded;
    
    /**
     * Guards creation of the instance and the one-time work in load.
     */
    private static final Object lock = new Object();
    
    private Selnoto() {
    }

    /**
     * Returns null when no current profile exists, and a later call can then create the instance.
     * The instance returned may not be loaded yet, because load runs on the Load thread; isLoaded
     * tells whether it is.
     */
    public static synchronized Selnoto getInstance() {
        if(selnoto == null) {
            synchronized(lock) {
                if (selnoto == null) {
                    if (Profile.getInstance().getCurrentProfile() != null) {
                        try {
                            selnoto = new Selnoto();
                            new Thread(() -> {
                                selnoto.load();
                            }, "Load").start();
                            
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                }
            }
        }
        return selnoto;
    }

    /**
     * getInstance must have set the instance first; otherwise selnoto is null.
     */
    static void loadInstance() {
        selnoto.load();
    }
    
    public static Manager getManager() {
        return manager;
    }    
    
    public static boolean isLoaded() {
        return loaded;
    }
    
    public void load() {
        // initialized is set before loadStore, so a second caller that gets the lock skips
        // loading. loaded is set afterwards even when loadStore returns false, and the UI starts
        // only after that.
        if (!initialized) {
            synchronized(lock) {
                if (!initialized) {
                    manager = new Manager();
                    initialized = true;
                    loadStore();
                    loaded = true;
                    Configuration.startUI();
                }
            }
        }
    }
        
    public static ResourceBundle getResourceBundle() {
        // Uses the user's bundle, then the bundle for the store's locale, then the default bundle
        // when there is neither a user nor a store.
        if (Manager.getUser() == null) {
            if (Manager.getStore() == null) {
                return ResourceBundle.getInstance();
            } 
            return ResourceBundle.getInstance(Manager.getStore().getLocale());
        }
        return Manager.getUser().getResourceBundle();
    }
    
    public static ResourceBundle getResourceBundle(User user) {
        if (user == null) {
            if (Manager.getStore() == null) {
                return ResourceBundle.getInstance();
            } 
            return ResourceBundle.getInstance(Manager.getStore().getLocale());
        }
        return user.getResourceBundle();
    }
    
    public static String getResourceBundleLocale() {
        // Unlike getResourceBundle, there is no default here: without a user, a store must be
        // loaded.
        if (Manager.getUser() == null) {
            return Manager.getStore().getLocale();
        }
        return Manager.getUser().getLocale();
    }
    
    public static String getResourceBundleLocale(User user) {
        if (user == null) {
            return Manager.getStore().getLocale();
        }
        return user.getLocale();
    }
    
    public static boolean isLoggedIn() {
        return Manager.getUser() != null;
    }
    
    public static boolean isLoggedIn(User user) {
        // True only for the user currently logged in; false when nobody is logged in.
        return Manager.getUser() != null && Manager.getUser().equals(user);
    }

    public static long getFileSize(String filename) { 
        FileSystemStorage fsc = FileSystemStorage.getInstance();
        // Example: on a system whose separator is '\', "logs/a.txt" becomes the app home path +
        // "logs\a.txt". An empty name or a missing file gives -1.
        if (!filename.isEmpty()) {
            filename = filename.replace('/', fsc.getFileSystemSeparator());
            String fullname = fsc.getAppHomePath() + filename;
            if (fsc.exists(fullname)) {
                return fsc.getLength(fullname);
            }
        }
        return -1;
    }     

    public static long getFileLastModified(String filename) { 
        FileSystemStorage fsc = FileSystemStorage.getInstance();
        // Same path handling as getFileSize; -1 for an empty name or a missing file.
        if (!filename.isEmpty()) {
            filename = filename.replace('/', fsc.getFileSystemSeparator());
            String fullname = fsc.getAppHomePath() + filename;
            if (fsc.exists(fullname)) {
                return fsc.getLastModified(fullname);
            }
        }
        return -1L;
    }     

    public static void deleteFile(String filename) { 
        FileSystemStorage fsc = FileSystemStorage.getInstance();
        // The name is joined to the app home path as given, with no separator conversion.
        fsc.delete(fsc.getAppHomePath() + filename);
    }

    public static boolean showTotalButton(CustomerOrder customerOrder, OrderBackupManager orderBackupManager) {
        // Shown only when a setting allows it and the order has unsaved changes. The setting is
        // either the global one, or the quick-sale one on a quick sale. Unsaved changes are an
        // update seen by the backup manager, deleted main selections, deleted discounts or updated
        // payments.
        return (Configuration.getBooleanParam("SHOW_TOTAL_BUTTON") || (customerOrder.isQuickSale() && Configuration.getBooleanParam("QS_SHOW_TOTAL_BUTTON"))) && (
                orderBackupManager.isUpdated(
                        customerOrder, 
                        true, 
                        true, 
                        true, 
                        true, 
                        true) ||
                orderBackupManager.getDeletedMainSelections(customerOrder).hasMoreElements() ||
                orderBackupManager.getDeletedDiscounts(customerOrder).hasMoreElements() ||
                orderBackupManager.hasUpdatedPayments(customerOrder));
    }

    public static void addDiscount(CustomerOrder customerOrder, CustomerOrderDiscount discount) {
        addDiscount(customerOrder, discount, false);
    }
    
    public static void addDiscount(CustomerOrder customerOrder, CustomerOrderDiscount discount, boolean displayTotal) {
        Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_DISCOUNT, discount));        
        customerOrder.add(discount);
    }

    public static void removeDiscount(CustomerOrder customerOrder, CustomerOrderDiscount discount) {
        removeDiscount(customerOrder, discount, false);
    }
    
    public static void removeDiscount(CustomerOrder customerOrder, CustomerOrderDiscount discount, boolean displayTotal) {
        // A discount paid for with loyalty points refunds them to the order's customer; 120 points
        // and a 50-point discount give 170. -1 means the discount needs no points.
        if (discount.getLoyaltyPointsNeeded() != -1) {
            if (customerOrder.getCustomer() != null) {
                customerOrder.getCustomer().setLoyaltyPoints(
                        Manager.getStore(), 
                        customerOrder.getCustomer().getLoyaltyPoints(Manager.getStore()) + discount.getLoyaltyPointsNeeded());
            }            
        }
        Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_DISCOUNT, discount));        
        customerOrder.remove(discount);
        // Refreshes the customer display by removing the shown items and then showing the new
        // total due.
        if (displayTotal) {
            Display.removeItems(Manager.getStore(), customerOrder, Manager.getOrderBackupManager());
            Display.displayTotalDue(Manager.getStore(), customerOrder, Manager.getOrderBackupManager());
        }
    }

    public static boolean isExiting() {
        return exiting;
    }
    
    public void exitApplication(boolean deleteStore) {
        exitApplication(deleteStore, true, false);
    }
    
    public void exitApplication(boolean deleteStore, boolean exitDisplay, boolean deleteLaunchAction) {
        // Set first, so code that checks isExiting sees it while the threads are stopping.
        exiting = true;
        manager.stopThreads();
        com.selnoto.one.Log.logTerminalStatus();
        if (exitDisplay) {
            Log.p("************ EXIT ************");
        }
        // A failure to delete the store is logged and the exit continues.
        if (deleteStore) {
            try {
                Terminal.deleteStore(Manager.getStore(), false);
            } catch(Exception err) {
                Log.e(err);
            }
        }
        if (deleteLaunchAction) {
            Profile.delete();
        }
        Configuration.stopUI();
        // With exitDisplay false, only the UI is stopped and the Codename One application is not
        // exited.
        if (exitDisplay) {
            com.codename1.ui.Display.getInstance().exitApplication();
        }
    }    
    
    public synchronized boolean loadStore() {
        Log.p("************ loadStore start ************");
        Log.p("************ getStore ************");
        // STORE_ID must be in the profile as a long, since a missing or malformed value throws
        // here. The startup activity fires and the store manager processes whether or not getStore
        // succeeded. Processing errors are logged, and getStore's result is returned.
        boolean value = manager.getStore(Long.parseLong(Profile.getInstance().get("STORE_ID")), this);
        Manager.fireActivity(new ActivityEvent(ActivityEvent.STARTUP_SELNOTO, this));        
        Log.p("************ loadStore finished ************");
        try {
            Manager.getStoreManager().process();        
        } catch(Exception err) {
            Log.e(err);
        }
        return value;
    }
    
    public static boolean storeFileExists() throws IOException {
        boolean value = false;
        FileSystemStorage fsc = FileSystemStorage.getInstance();
        // True as soon as any name under the store path contains store_; a null listing counts as
        // no files.
        String[] list = fsc.listFiles(Storage.getPath(StoreManager.storePathPrefix));
        if (list != null) {
            for(int i = 0; i < list.length; i++) {
                if (list[i].indexOf("store_") != -1) {
                    value = true;
                    break;
                }
            }
        }
        return value;
    }    
    
    @Override
    public void fireEvent(EventObject eo) {
        // Events are ignored until the store is loaded. Store events can only start a parameters
        // reload. Terminal events can also start the pending setup timer on READY_FOR_INSTALL.
        // Other sources and data are ignored.
        if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            if (eo.getSource() instanceof Store) {
                if (eo.getData() instanceof String && "PARAMS_CHANGE".equals(eo.getData())) {
                    manager.paramsChanged();
                }
            } else if (eo.getSource() instanceof Terminal) {
                if (eo.getData() instanceof String && "PARAMS_CHANGE".equals(eo.getData())) {
                    manager.paramsChanged();
                } else if (eo.getData() instanceof String && "READY_FOR_INSTALL".equals(eo.getData())) {
                    manager.startPendingSetupTimer(eo);
                }
            }
        }
    }
    
    public static void checkAuthentication(Security.KeyStoreManager manager) {}    

    public static Status printPettyCash(CashInOutPettyCash pettyCash) {
        Status status = new Status();
        // close runs in finally even when connect failed, which releases the connection lock; a
        // close error is only logged.
        PrinterConnection connection = new PrinterConnection();
        try {
            connection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
            OutputStream out = connection.getOutputStream();
            Receipt.printPettyCash(connection.getPrinter(), out, Manager.getStore(), pettyCash, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines());            
        } catch(Exception err) {
            // Any connect or print failure comes back as an error status with the localized
            // PRINT_RECEIPT_ERROR message instead of an exception.
            Log.e(err);
            ResourceBundle rb = getResourceBundle();   
            status.setError(true);
            status.setMessage(rb.getString("PRINT_RECEIPT_ERROR"));
        } finally {
            try {
                connection.close();
            } catch(Exception err) {
                Log.e(err);
            }
        }
        return status;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }
    
}
