/*
 * Extends the shared store model with this station's state: the business day opened here, cash
 * handling and attendance workflows, user lookups, key store credentials for the payment hosts,
 * and the snapshot on disk. The workflow methods (openStore, closeStore, clockIn and clockOut,
 * cash-ins, cash-outs, tip pools) share one pattern. They validate under the relevant lock. When
 * the client must supply more input they return early with an error or a prompt in the Status.
 * Otherwise they change the model, then fireEvent and saveStoreLater through the StoreManager.
 * Prompt answers come back as fields of the next request, so the same method is called again and
 * skips the steps already answered. Separate locks guard attendance, cash in/out, auth requests
 * and snapshot writes, and the store manager's lock is always taken before the store's own
 * monitor.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.UserManager;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.net.Security;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.security.PermissionManager;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CashOutTipPool;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The store as the engine holds it: the model store plus the business day as run on the stations
 * (batch, local opening, cash in/out, attendance), the logged-in users' rights (it is the
 * UserManager and PermissionManager of its mapping factories), the terminals' trust and key store
 * passwords for the payment hosts, and the snapshot kept in the store/store_* files.
 *
 * The snapshot: every DataResponse applied from the server or the master is appended as a new
 * store_NNNNNNNNNN file, and every object changed here is appended the same way (saveStore
 * (Mappable)). saveStore() writes the whole store (in the order the master serves it to the other
 * stations) into one file and drops the older ones. Manager.getStore reads the files back in name
 * order through StoreClient.processData.
 */
public class Store extends com.selnoto.Store implements UserManager, PermissionManager, Security.TrustedHostNames, Security.KeyStoreManager {

    /**
     * listStoreFiles treats only names with this prefix as snapshot parts. The rest of each name
     * is the ten-digit sequence number that nextStoreFile produces.
     */
    public static final String STORE_FILE_PREFIX = "store_";
    /**
     * Appended snapshot files are merged into one full snapshot once there are more than this.
     */
    protected static final int MAX_STORE_FILES = 100;
    /**
     * Static, so every Store in the process runs its snapshot writes on one lock. That keeps
     * listing, writing and renaming from interleaving, and stops two writers from choosing the
     * same next file name.
     */
    protected static final Object saveLock = new Object();

    /**
     * Starts at time 0, the earliest date, until applied data moves it forward.
     */
    protected Date storeDateUpdated = new Date(0);
    protected boolean storeChangesPending = false;

    /**
     * The business day as opened on the stations: by whom, when, where and with which rates. It
     * stays set while the open is not yet confirmed by the server and is dropped by close().
     */
    protected long localOpenedById = -1;
    /**
     * The local-day ids and rates use -1 for "not set". isOpen treats localOpenedById other than
     * -1 as open, and the rate getters fall back to the model while their field is -1.
     */
    protected Date localOpenedOn = null;
    protected long localOpenedFromId = -1;
    /**
     * A real rate of -1 could not be told apart from "not set"; it would read as the model's rate.
     */
    protected long localCreditCardDiscountRate = -1;
    protected long localOnlineCreditCardDiscountRate = -1;
    protected long localDebitCardDiscountRate = -1;
    /**
     * Currency code to rate, stored as text and parsed with Long.valueOf on lookup. The setter
     * always stores a fresh copy, so the caller's map is never kept.
     */
    protected Map<String, String> localExchangeRates = new HashMap<String, String>();

    /**
     * Pages of printed lines, or null when there is no report. write stores null as an empty
     * string, and read turns any value that is not a list back into null.
     */
    protected ArrayList<ArrayList<String>> lastCloseReport = null;
    /**
     * True only while closeStore runs the close under both locks. It is reset in a finally block,
     * so a failed close never leaves it set.
     */
    protected boolean closing = false;
    /**
     * Batch id last seen by checkStatus. It stays -1 until the first check, which only records the
     * id and does not count as a change.
     */
    protected long checkedBatchId = -1;

    /**
     * A Hashtable, so refreshed can be called from several threads; getTerminalLastRefreshed hands
     * out a copy.
     */
    protected final Hashtable<Terminal, Long> terminalLastRefreshed = new Hashtable<Terminal, Long>();
    /**
     * Guarded by its own monitor. fireParamsChange copies the list under that monitor and calls
     * the listeners outside it, so a listener may register another listener while it is being
     * called.
     */
    protected final ArrayList<EventObjectListener> propertyChangeListeners = new ArrayList<EventObjectListener>();

    /**
     * Filled lazily by loadKeyStoreManagerData. isAuthenticated checks only this one field.
     */
    protected String keyStorePassword = null;
    protected String keyAlias = null;
    protected String keyPassword = null;

    public Store() {
    }

    public Store(long id) {
        this.id = id;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // The local business day is only in the maps this station writes; the server's maps leave
        // it as it is.
        if (map.containsKey("localOpenedBy")) {
            // localOpenedFrom and the rate keys are read whenever localOpenedBy is present,
            // because write always emits them together.
            localOpenedById = factory.getLong(map, "localOpenedBy");
            localOpenedFromId = factory.getLong(map, "localOpenedFrom");
            setLocalOpenedOn(factory.getDate(map, "localOpenedOn"));
            setLocalCreditCardDiscountRate(factory.getLong(map, "localCreditCardDiscountRate"));
            setLocalOnlineCreditCardDiscountRate(factory.getLong(map, "localOnlineCreditCardDiscountRate"));
            setLocalDebitCardDiscountRate(factory.getLong(map, "localDebitCardDiscountRate"));
            // A missing or null rates map becomes empty, and the setter copies the parsed map, so
            // the store never shares it with the data that was read.
            setLocalExchangeRates(map.get("localExchangeRates") == null ? new HashMap() : (Map)map.get("localExchangeRates"));
        }
        // write puts this key in every map. A list rebuilds the report page by page; any other
        // value, such as the empty string write uses for none, clears it. A map without the key,
        // such as one from the server, leaves the current report untouched.
        if (map.containsKey("lastCloseReport")) {
            ArrayList<ArrayList<String>> report = null;
            if (map.get("lastCloseReport") instanceof List) {
                report = new ArrayList<ArrayList<String>>();
                for (Object page : (List)map.get("lastCloseReport")) {
                    // Each page is copied into a new list, so the report shares no lists with the
                    // parsed map.
                    report.add(new ArrayList<String>((List)page));
                }
            }
            lastCloseReport = report;
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean limitToMain) {
        Map map = super.write(factory, limitToMain);
        // The local day is always written, even when it is unset (-1 ids and rates). Snapshot
        // files are read back in order, so a later file that records a closed day overrides an
        // earlier file that recorded it open.
        factory.put(map, "localOpenedBy", localOpenedById);
        factory.put(map, "localOpenedFrom", localOpenedFromId);
        if (localOpenedOn != null) {
            factory.put(map, "localOpenedOn", localOpenedOn);
        }
        factory.put(map, "localCreditCardDiscountRate", localCreditCardDiscountRate);
        factory.put(map, "localOnlineCreditCardDiscountRate", localOnlineCreditCardDiscountRate);
        factory.put(map, "localDebitCardDiscountRate", localDebitCardDiscountRate);
        // Copied so the written map does not change when the store's rates change later; the
        // report is copied only at the outer list level.
        map.put("localExchangeRates", new HashMap<String, String>(localExchangeRates));
        // An empty string stands for "no report", so a later file can clear an earlier one.
        if (lastCloseReport != null) {
            map.put("lastCloseReport", new ArrayList<ArrayList<String>>(lastCloseReport));
        } else {
            map.put("lastCloseReport", "");
        }
        return map;
    }

    // Listeners of the store's params

    public void addPropertyChangeListener(EventObjectListener eventObjectListener) {
        synchronized (propertyChangeListeners) {
            // Duplicates are ignored, so a listener registered twice is still called once per
            // fireParamsChange.
            if (!propertyChangeListeners.contains(eventObjectListener)) {
                propertyChangeListeners.add(eventObjectListener);
            }
        }
    }

    public void fireParamsChange() {
        EventObject eventObject = new EventObject(this, Terminal.PARAMS_CHANGE);
        ArrayList<EventObjectListener> listeners;
        synchronized (propertyChangeListeners) {
            // Snapshot taken under the lock; the listeners run after it is released, so a slow
            // listener does not block registration.
            listeners = new ArrayList<EventObjectListener>(propertyChangeListeners);
        }
        for (EventObjectListener listener : listeners) {
            listener.fireEvent(eventObject);
        }
    }

    // Params

    public String getParam(Object name) {
        // A null name gives null. Any other object is looked up by its toString, so an enum
        // constant is looked up by its name.
        return name == null ? null : getParam(name.toString());
    }

    public boolean getBooleanParam(String name) {
        return params.getBooleanParam(name);
    }

    public void setParamDateUpdated(Date paramDateUpdated) {
        params.setParamDateUpdated(paramDateUpdated);
    }

    // State of the loaded store

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Date getStoreDateUpdated() {
        return storeDateUpdated;
    }

    /**
     * The date of the last data applied from the server or the master; the next sync asks for
     * what changed after it.
     */
    public void forceStoreDateUpdated(Date storeDateUpdated) {
        // A null date is ignored, so the stored date never becomes null.
        if (storeDateUpdated != null) {
            this.storeDateUpdated = storeDateUpdated;
        }
    }

    public boolean hasStoreChangesPending() {
        return storeChangesPending;
    }

    public void setStoreChangesPending(boolean storeChangesPending) {
        this.storeChangesPending = storeChangesPending;
    }

    /**
     * Called after data was applied. When the data moved the store to a new batch (opened
     * elsewhere), the day on this station is ended, the orders of the old batch are dropped and
     * the other stations are told.
     */
    public void checkStatus() {
        // The first call only records the batch. After that, a move to a higher batch ends the
        // local day, and any change, up or down, updates checkedBatchId and then tells the order
        // manager and listeners, but only once the store is loaded. Example: checked 7, store now
        // at 8 gives close(), checkedBatchId 8, orders moved to batch 8 and an event. Checked 8,
        // store now at 6 gives no close, but orders and listeners still hear of batch 6.
        long batch = getBatchId();
        if (checkedBatchId != batch) {
            boolean changed = checkedBatchId != -1;
            if (changed && batch > checkedBatchId) {
                close();
            }
            checkedBatchId = batch;
            if (changed && isLoaded()) {
                if (Manager.getOrderManager() != null) {
                    Manager.getOrderManager().batchIdChange(batch);
                }
                StoreManager.fireEvent(this);
            }
        }
    }

    public void refreshed(Terminal terminal, long time) {
        // Null terminals are ignored. time is in epoch milliseconds and is recorded both here and
        // on the terminal itself.
        if (terminal != null) {
            terminalLastRefreshed.put(terminal, time);
            terminal.setDateLastRefresh(new Date(time));
        }
    }

    public Map<Terminal, Long> getTerminalLastRefreshed() {
        return new HashMap<Terminal, Long>(terminalLastRefreshed);
    }

    // The business day

    /**
     * Open when the server's store is open or the store was opened on the stations and not closed
     * since.
     */
    public boolean isOpen() {
        return openedById != -1 || localOpenedById != -1;
    }

    public boolean isClosing() {
        return closing;
    }

    @Override
    public Date getOpenedOn() {
        // The server's opening time wins. The local time is used only while the server has none,
        // for example right after opening here.
        return super.getOpenedOn() != null ? super.getOpenedOn() : localOpenedOn;
    }

    public User getLocalOpenedBy() {
        // Resolved through getUser, so a user removed from the store gives null even while the id
        // is set.
        return localOpenedById == -1 ? null : getUser(localOpenedById);
    }

    public void setLocalOpenedBy(User localOpenedBy) {
        this.localOpenedById = localOpenedBy == null ? -1 : localOpenedBy.getId();
    }

    public Date getLocalOpenedOn() {
        return localOpenedOn;
    }

    public void setLocalOpenedOn(Date localOpenedOn) {
        this.localOpenedOn = localOpenedOn;
    }

    public Terminal getLocalOpenedFrom() {
        return localOpenedFromId == -1 ? null : getTerminal(localOpenedFromId);
    }

    public void setLocalOpenedFrom(Terminal localOpenedFrom) {
        this.localOpenedFromId = localOpenedFrom == null ? -1 : localOpenedFrom.getId();
    }

    public long getLocalCreditCardDiscountRate() {
        return localCreditCardDiscountRate;
    }

    public void setLocalCreditCardDiscountRate(long localCreditCardDiscountRate) {
        this.localCreditCardDiscountRate = localCreditCardDiscountRate;
    }

    public long getLocalOnlineCreditCardDiscountRate() {
        return localOnlineCreditCardDiscountRate;
    }

    public void setLocalOnlineCreditCardDiscountRate(long localOnlineCreditCardDiscountRate) {
        this.localOnlineCreditCardDiscountRate = localOnlineCreditCardDiscountRate;
    }

    public long getLocalDebitCardDiscountRate() {
        return localDebitCardDiscountRate;
    }

    public void setLocalDebitCardDiscountRate(long localDebitCardDiscountRate) {
        this.localDebitCardDiscountRate = localDebitCardDiscountRate;
    }

    public Map<String, String> getLocalExchangeRates() {
        return localExchangeRates;
    }

    public void setLocalExchangeRates(Map exchangeRates) {
        // Always a fresh HashMap, with null becoming empty, so the store never holds the caller's
        // map.
        this.localExchangeRates = exchangeRates == null ? new HashMap<String, String>() : new HashMap<String, String>(exchangeRates);
    }

    /**
     * The rates of the business day once it is opened here, the store's rates otherwise.
     */
    @Override
    public long getCreditCardDiscountRate() {
        // -1 means no local rate. For example, a local rate of 250 keeps returning 250 even if the
        // model's rate changes to 300, until close() resets it to -1.
        return localCreditCardDiscountRate != -1 ? localCreditCardDiscountRate : super.getCreditCardDiscountRate();
    }

    @Override
    public long getOnlineCreditCardDiscountRate() {
        return localOnlineCreditCardDiscountRate != -1 ? localOnlineCreditCardDiscountRate : super.getOnlineCreditCardDiscountRate();
    }

    @Override
    public long getDebitCardDiscountRate() {
        return localDebitCardDiscountRate != -1 ? localDebitCardDiscountRate : super.getDebitCardDiscountRate();
    }

    @Override
    public Long getExchangeRate(String currencyCode) {
        // Local rates are text; a code missing from them falls back to the model. Long.valueOf
        // throws NumberFormatException on text that is not a number.
        String rate = localExchangeRates.get(currencyCode);
        return rate != null ? Long.valueOf(rate) : super.getExchangeRate(currencyCode);
    }

    /**
     * Ends the business day on this station: the local opening and its rates are dropped, and so
     * are the cash records of the day that already reached the server.
     */
    public void close() {
        // Every local-day field goes back to its unset value, so after this isOpen depends only on
        // the server's openedById.
        localOpenedById = -1;
        localOpenedOn = null;
        localOpenedFromId = -1;
        localCreditCardDiscountRate = -1;
        localOnlineCreditCardDiscountRate = -1;
        localDebitCardDiscountRate = -1;
        localExchangeRates = new HashMap<String, String>();
        // Only records already synced (neither new nor updated) are dropped, together with their
        // payment ids in the cashed-out subtotal and tip sets and their petty cash, so unsent work
        // survives a close. The loop walks a copy because it removes from cashInOuts.
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : new ArrayList<com.selnoto.CashInOut>(cashInOuts)) {
                if (!cashInOut.isNew() && !cashInOut.isUpdated()) {
                    cashInOuts.removeElement(cashInOut);
                    for (String paymentId : cashInOut.getPaymentsSubTotal()) {
                        cashedOutSubTotals.remove(paymentId);
                    }
                    for (String paymentId : cashInOut.getPaymentsGratuityAndTip()) {
                        cashedOutGratuityAndTips.remove(paymentId);
                    }
                    for (CashInOutPettyCash pettyCash : cashInOut.getPettyCash()) {
                        cashedOutPettyCash.remove(pettyCash);
                    }
                }
            }
        }
        // On each drawer, under that drawer's monitor, petty cash is removed when it has no unsent
        // changes and its batch is the current one or earlier. Petty cash of a later batch, or
        // with changes pending, stays.
        for (Enumeration e = getCashDrawers(); e.hasMoreElements();) {
            com.selnoto.CashDrawer cashDrawer = (com.selnoto.CashDrawer)e.nextElement();
            synchronized (cashDrawer) {
                // Iterates over a copy because entries are removed from the drawer along the way.
                for (CashInOutPettyCash pettyCash : new ArrayList<CashInOutPettyCash>(toList(cashDrawer.getPettyCash()))) {
                    if (!pettyCash.isUpdated() && pettyCash.getBatchId() <= getBatchId()) {
                        cashDrawer.remove(pettyCash);
                    }
                }
            }
        }
    }

    public ArrayList<ArrayList<String>> getLastCloseReport() {
        return lastCloseReport;
    }

    /**
     * Drops the report of the last close (kept until the store is open again). True when there
     * was one.
     */
    public boolean clearLastCloseReport() {
        boolean cleared = lastCloseReport != null;
        lastCloseReport = null;
        return cleared;
    }

    /**
     * Opens the business day from this station. The rates of foreign currencies are asked for
     * first (promptForExchangeRates). The day is opened locally at once and on the server (then
     * the payment hosts' batches) by the store manager, and the other stations are told.
     */
    public void openStore(UIRequestEventMessage message, User user, Terminal terminal, OpenStore openStore, Status status) throws Exception {
        ResourceBundle rb = Selnoto.getResourceBundle();
        // Opening and closing the store are one permission, CLOSE_STORE (as on the main menu).
        if (message.isGranted(this, "CLOSE_STORE", status)) {
            Date now = null;
            HashMap<String, String> rates = new HashMap<String, String>();
            // The open check and the local open run together under the store's monitor, so two
            // requests cannot both open the day. now stays null unless this branch opened the day,
            // and it decides whether the follow-up steps after the block run.
            synchronized (this) {
                if (isOpen()) {
                    // Prefers the server's opener over the local one. If neither is known, or no
                    // opening time is known, empty strings fill the message.
                    com.selnoto.User openedBy = getOpenedBy() != null ? getOpenedBy() : getLocalOpenedBy();
                    status.setError(true);
                    status.setMessage(rb.getString("STORE_ALREADY_OPENED_BY_X_ON_Y",
                            new String[] {openedBy == null ? "" : openedBy.getName(), getOpenedOn() == null ? "" : getOpenedOn().toString()}));
                } else if (!getForeignCurrencyCodes().isEmpty() && (openStore.getExchangeRates() == null || openStore.getExchangeRates().isEmpty())) {
                    for (String code : getForeignCurrencyCodes()) {
                        // super.getExchangeRate bypasses the local rates and reads the model's
                        // rate.
                        rates.put(code, super.getExchangeRate(code).toString());
                    }
                    Application.generatePromptFor("promptForExchangeRates", rates, status);
                } else {
                    now = new Date();
                    if (openStore.getExchangeRates() != null) {
                        rates.putAll(openStore.getExchangeRates());
                    }
                    setLocalOpenedBy(user);
                    setLocalOpenedOn(now);
                    setLocalOpenedFrom(terminal);
                    // The model's current rates are frozen into the local day, so later changes to
                    // the model's rates do not reach this business day until close() resets them.
                    setLocalCreditCardDiscountRate(super.getCreditCardDiscountRate());
                    setLocalOnlineCreditCardDiscountRate(super.getOnlineCreditCardDiscountRate());
                    setLocalDebitCardDiscountRate(super.getDebitCardDiscountRate());
                    setLocalExchangeRates(rates);
                    // A new day discards the report of the previous close.
                    clearLastCloseReport();
                }
            }
            // Out of the store's lock: the store manager takes its own lock first, then the store's.
            if (now != null) {
                StoreManager storeManager = Manager.getStoreManager();
                if (storeManager != null) {
                    // The store manager receives the same time and frozen rates that were just set
                    // locally.
                    storeManager.processOpenStore(user, terminal, now, localCreditCardDiscountRate,
                            localOnlineCreditCardDiscountRate, localDebitCardDiscountRate, rates);
                    storeManager.saveStoreLater(this);
                }
                StoreManager.fireEvent(this);
                AlertManager.sendStoreOpened(this, user, terminal, now);
                status.setMessage(rb.getString("STORE_OPENED"));
            }
        }
    }

    /**
     * Closes the business day from this station. Before closing it makes sure every station and
     * the server are in sync, asks about unadjusted tips, the closing message and users still
     * clocked in (each answer comes back as a flag of CloseStore), closes the payment hosts'
     * batches, keeps the close report, closes the day on the server and moves to the next batch.
     */
    public void closeStore(UIRequestEventMessage message, User user, Terminal terminal, CloseStore closeStore, Status status) throws Exception {
        ResourceBundle rb = Selnoto.getResourceBundle();
        if (!message.isGranted(this, "CLOSE_STORE", status)) {
            return;
        }
        // Checked before anything else, so a closed store never reaches the synchronization check
        // or the prompts.
        if (!isOpen()) {
            status.setError(true);
            status.setMessage(rb.getString("STORE_ALREADY_CLOSED"));
            return;
        }
        StoreManager storeManager = Manager.getStoreManager();
        OrderManager orderManager = Manager.getOrderManager();
        // Skipped once the client has answered a prompt. Every prompt below carries
        // checkedSynchronization=true, so the next call does not run the synchronization check
        // again.
        if (!closeStore.isCheckedSynchronization()) {
            if (storeManager.hasUpdatesPending(true, false, status) || !orderManager.confirmIsOrdersSynchronized(status)) {
                return;
            }
        }
        // Each prompt fills status with this map and returns. The client answers and sends the
        // request again with the matching CloseStore flag or value set, so the questions come in a
        // fixed order: unadjusted tips, closing message, clocked-in users.
        Map<String, Object> prompt = new HashMap<String, Object>();
        prompt.put("checkedSynchronization", "true");
        if (!closeStore.isConfirmedUnadjustedTips() && hasUnadjustedTips(orderManager)) {
            prompt.put("confirmUnadjustedTips", rb.getString("UNADJUSTED_TIPS_CONFIRM"));
            status.setStatus(new MappableMap(prompt));
            return;
        }
        // A null message means the user has not been asked yet. Any answer that is not null, even
        // an empty one, moves on to the next step.
        if (closeStore.getClosingMessage() == null) {
            prompt.put("promptForClosingMessage", "true");
            status.setStatus(new MappableMap(prompt));
            return;
        }
        if (!closeStore.isConfirmedClockOutUsers() && hasClockedInUsers()) {
            prompt.put("promptForClockOutUsers", "true");
            status.setStatus(new MappableMap(prompt));
            return;
        }
        // With the cash in/out module on and user cash-outs required, this is an error rather than
        // a prompt: no flag can skip it.
        if (Boolean.parseBoolean(getParam("MODULE_CASH_IN_OUT")) && !Boolean.parseBoolean(getParam("NO_USER_CASH_OUTS"))
                && !getUsersNotCashedOut().isEmpty()) {
            status.setError(true);
            status.setMessage(rb.getString("STORE_NOT_ALL_USERS_CASHED_OUT"));
            return;
        }
        // The batches close before the day (house accounts, credit, gift, room charge), out of the
        // store's lock: a host on this station takes it to validate the request.
        StoreClient storeClient = new StoreClient();
        // On failure closeBatch reports through status, and returning here keeps the day open so
        // the close can be tried again.
        if (!new PaymentClient().closeBatch(storeClient, this, status)) {
            return;
        }
        // The day closes under the store manager's lock, as it opens, so no sync reads the store
        // from the server while the day closes there and here.
        synchronized (storeManager.getLockObject()) {
            synchronized (this) {
                // Set under both locks, so isClosing() shows that a close is in progress.
                closing = true;
                try {
                    // Taken before the local reset, so the report header and the closing alert
                    // still show when the day opened.
                    Date openedOn = getOpenedOn();
                    ArrayList<ArrayList<String>> report = Reports.getCloseReport(this, orderManager,
                            Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                    ArrayList<String> header = Reports.getCloseReportHeader(this, openedOn, new Date(), true);
                    // Every page gets the same header first and the same footer last. Each page
                    // list is cleared and refilled in place, so report keeps the same page
                    // objects.
                    for (ArrayList<String> page : report) {
                        ArrayList<String> lines = new ArrayList<String>(header);
                        lines.addAll(page);
                        lines.addAll(Reports.getReportFooter());
                        page.clear();
                        page.addAll(lines);
                    }
                    Date closedOn = storeClient.close(StoreClient.getServerUrl(this), this, user, terminal,
                            closeStore.getClosingMessage() == null ? "" : closeStore.getClosingMessage(), status);
                    // The local state changes only after the server accepts the close. On failure
                    // the day stays open and the report is discarded.
                    if (status.isSuccess()) {
                        // Names of orders still open, leaving out future orders, go into the
                        // closing alert.
                        Vector<String> openOrders = new Vector<String>();
                        for (Enumeration e = orderManager.getOrders(); e.hasMoreElements();) {
                            CustomerOrder order = (CustomerOrder)e.nextElement();
                            if (!order.isClosed() && !order.isFutureOrder()) {
                                openOrders.addElement(order.getName());
                            }
                        }
                        lastCloseReport = report;
                        // Falls back to the local clock when the server returns no close time.
                        setLastClose(closedOn == null ? new Date() : closedOn);
                        setClosedBy(user);
                        setOpenedBy(null);
                        setOpenedOn(null);
                        // The next business day starts a new batch; the other stations follow it.
                        close();
                        // checkedBatchId moves along with the batch, so the next checkStatus sees
                        // no change and does not close or notify a second time.
                        setBatchId(getBatchId() + 1);
                        checkedBatchId = getBatchId();
                        orderManager.batchIdChange(getBatchId());
                        storeManager.saveStoreLater(this);
                        StoreManager.fireEvent(this);
                        AlertManager.sendStoreClosed(this, user, terminal, openedOn, user, terminal, getLastClose(), openOrders);
                        status.setMessage(rb.getString("STORE_CLOSED"));
                    }
                } finally {
                    closing = false;
                }
            }
        }
    }

    protected boolean hasUnadjustedTips(OrderManager orderManager) {
        for (Enumeration e = orderManager.getOrders(); e.hasMoreElements();) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            // Future and refund orders are skipped. The first non-void payment whose tip is not
            // adjusted makes the answer true.
            if (!order.isFutureOrder() && order.getType() != CustomerOrder.TYPE_REFUND) {
                for (com.selnoto.Payment payment : order.getPayments()) {
                    if (!payment.isVoid() && !payment.isTipAdjusted(this)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected boolean hasClockedInUsers() {
        synchronized (attendanceLock) {
            for (com.selnoto.Attendance a : attendance) {
                // Attendance records that are disabled are ignored, even when they are still
                // clocked in.
                if (a.isClockedIn() && !a.isDisabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Payment and order types

    public boolean beforeTaxOnly(int type) {
        // A payment type without properties answers false, and so do the flag lookups below.
        PaymentTypeProperties properties = paymentTypes.get(type);
        return properties != null && properties.isBeforeTaxOnly();
    }

    public boolean customerReceipt(int type) {
        PaymentTypeProperties properties = paymentTypes.get(type);
        return properties != null && properties.isCustomerReceipt();
    }

    public boolean merchantReceipt(int type) {
        PaymentTypeProperties properties = paymentTypes.get(type);
        return properties != null && properties.isMerchantReceipt();
    }

    public boolean promptForReceipt(int type) {
        PaymentTypeProperties properties = paymentTypes.get(type);
        return properties != null && properties.isPromptForReceipt();
    }

    public boolean noGratuityByDefault(int type) {
        PaymentTypeProperties properties = paymentTypes.get(type);
        return properties != null && properties.isNoGratuityByDefault();
    }

    public boolean noTipLine(int type) {
        PaymentTypeProperties properties = paymentTypes.get(type);
        return properties != null && properties.isNoTipLine();
    }

    public Enumeration<Integer> getPaymentTypes() {
        // Returned in ascending order. The keys are sorted through a TreeSet and copied, so later
        // changes to paymentTypes do not affect the enumeration.
        return new Vector<Integer>(new TreeSet<Integer>(paymentTypes.keySet())).elements();
    }

    public boolean isOrderTypeSupported(int type) {
        return orderTypes.contains(type);
    }

    public Enumeration<Integer> getOrderTypes() {
        // Copied under the set's own monitor; the enumeration is a snapshot.
        synchronized (orderTypes) {
            return new Vector<Integer>(orderTypes).elements();
        }
    }

    // Store info

    public String getLogoFullPath() {
        // A null or empty path means no logo; otherwise the path is taken as relative to ./icons/.
        return getLogoPath() == null || getLogoPath().isEmpty() ? null : "./icons/" + getLogoPath();
    }

    public long getLogoSize() {
        // -1 means no logo is configured.
        return getLogoFullPath() == null ? -1 : Selnoto.getFileSize(getLogoFullPath());
    }

    public String getReceiptLogoFullPath() {
        return getReceiptLogoPath() == null || getReceiptLogoPath().isEmpty() ? null : "./icons/" + getReceiptLogoPath();
    }

    public String getReceiptLogoFilename() {
        String path = getReceiptLogoPath();
        // The part after the last '/', the whole path if it has none, or an empty string when
        // there is no path; for example "a/b/logo.png" gives "logo.png".
        return path != null && path.length() > 0
                ? path.lastIndexOf("/") == -1 ? path : path.substring(path.lastIndexOf("/") + 1)
                : "";
    }

    public long getReceiptLogoSize() {
        return getReceiptLogoFullPath() == null ? -1 : Selnoto.getFileSize(getReceiptLogoFullPath());
    }

    // Lookups with the engine's types

    @Override
    public Terminal getTerminal(long id) {
        // Narrows the model lookup to this package's Terminal; a terminal of another type would
        // throw ClassCastException.
        return (Terminal)super.getTerminal(id);
    }

    /**
     * The terminal with this network name or address.
     */
    public Terminal getTerminal(String networkName) {
        for (Enumeration e = getTerminals(); e.hasMoreElements();) {
            Terminal terminal = (Terminal)e.nextElement();
            // Matches either the network name or the IP address, and the first terminal in
            // enumeration order wins. A null name matches nothing.
            if (networkName != null && (networkName.equals(terminal.getNetworkName()) || networkName.equals(terminal.getIp()))) {
                return terminal;
            }
        }
        return null;
    }

    /**
     * The terminal the payment terminal is attached to.
     */
    public Terminal getTerminal(PaymentTerminal paymentTerminal) {
        for (Enumeration e = getTerminals(); e.hasMoreElements();) {
            Terminal terminal = (Terminal)e.nextElement();
            // Uses the equality of the payment terminal's class. The first matching terminal wins,
            // and null matches nothing.
            if (paymentTerminal != null && paymentTerminal.equals(terminal.getPaymentTerminal())) {
                return terminal;
            }
        }
        return null;
    }

    /**
     * The terminals the cash drawer is attached to.
     */
    public Vector<com.selnoto.Terminal> getTerminals(com.selnoto.CashDrawer cashDrawer) {
        Vector<com.selnoto.Terminal> result = new Vector<com.selnoto.Terminal>();
        for (Enumeration e = getTerminals(); e.hasMoreElements();) {
            com.selnoto.Terminal terminal = (com.selnoto.Terminal)e.nextElement();
            // A null drawer gives an empty result; a drawer shared by several terminals lists all
            // of them.
            if (cashDrawer != null && terminal.contains(cashDrawer)) {
                result.addElement(terminal);
            }
        }
        return result;
    }

    public int getTerminalCount() {
        // Counts every terminal of the store, disabled ones included.
        return terminals.size();
    }

    public com.selnoto.security.Permission getPermission(long id) {
        return permissions.get(id);
    }

    public Enumeration<com.selnoto.security.Permission> getPermissions() {
        return new Vector<com.selnoto.security.Permission>(permissions.values()).elements();
    }

    public com.selnoto.Preparation getPreparation(String name) {
        for (Enumeration<com.selnoto.Preparation> e = getPreparations(); e.hasMoreElements();) {
            com.selnoto.Preparation preparation = e.nextElement();
            // Exact, case-sensitive name match; the first one wins.
            if (preparation.getName() != null && preparation.getName().equals(name)) {
                return preparation;
            }
        }
        return null;
    }

    /**
     * The group of the preparation; with enabledOnly, disabled groups are left out.
     */
    public PreparationGroup getPreparationGroup(boolean enabledOnly, com.selnoto.Preparation preparation) {
        for (Enumeration e = getPreparationGroups(enabledOnly); e.hasMoreElements();) {
            PreparationGroup group = (PreparationGroup)e.nextElement();
            // The first group in enumeration order that contains the preparation is returned.
            if (group.contains(preparation)) {
                return group;
            }
        }
        return null;
    }

    public com.selnoto.Recipe getRecipe(String name) {
        for (Enumeration e = getRecipes(); e.hasMoreElements();) {
            com.selnoto.Recipe recipe = (com.selnoto.Recipe)e.nextElement();
            if (recipe.getName() != null && recipe.getName().equals(name)) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * The recipes sold under a product id (bar code).
     */
    public Vector<com.selnoto.Recipe> getRecipes(String productId) {
        Vector<com.selnoto.Recipe> result = new Vector<com.selnoto.Recipe>();
        for (Enumeration e = getRecipes(); e.hasMoreElements();) {
            com.selnoto.Recipe recipe = (com.selnoto.Recipe)e.nextElement();
            // A bar code can be shared, so every recipe with it is returned; a null product id
            // gives an empty result.
            if (productId != null && productId.equals(recipe.getBarCode())) {
                result.addElement(recipe);
            }
        }
        return result;
    }

    public com.selnoto.Menu getMenuByRecipe(com.selnoto.Recipe recipe) {
        for (Enumeration e = getMenus(); e.hasMoreElements();) {
            com.selnoto.Menu menu = (com.selnoto.Menu)e.nextElement();
            // The first menu holding an item for the recipe wins.
            if (menu.getItem(recipe) != null) {
                return menu;
            }
        }
        return null;
    }

    public Vector<com.selnoto.Menu> getMenusVector() {
        Vector<com.selnoto.Menu> result = new Vector<com.selnoto.Menu>();
        for (Enumeration e = getMenus(); e.hasMoreElements();) {
            result.addElement((com.selnoto.Menu)e.nextElement());
        }
        return result;
    }

    /**
     * The items with a shortcut, in shortcut order.
     */
    public Collection<? extends com.selnoto.Item> getItemShortcuts() {
        ArrayList<com.selnoto.Item> result = new ArrayList<com.selnoto.Item>();
        for (Enumeration e = getItems(); e.hasMoreElements();) {
            com.selnoto.Item item = (com.selnoto.Item)e.nextElement();
            if (item.hasShortcut()) {
                result.add(item);
            }
        }
        Collections.sort(result, new Comparator<com.selnoto.Item>() {
            public int compare(com.selnoto.Item a, com.selnoto.Item b) {
                // Ascending by shortcut number. Collections.sort is stable, so equal shortcuts
                // keep their enumeration order.
                return a.getShortcut() < b.getShortcut() ? -1 : a.getShortcut() == b.getShortcut() ? 0 : 1;
            }
        });
        return result;
    }

    public Collection<com.selnoto.RecipeGroup> getRecipeGroupsVector() {
        return new Vector<com.selnoto.RecipeGroup>(recipeGroups.values());
    }

    public boolean hasUseForSeatCountRecipeGroup() {
        // Iterates over a copy of the values, so concurrent changes to recipeGroups do not disturb
        // the scan.
        for (com.selnoto.RecipeGroup group : new ArrayList<com.selnoto.RecipeGroup>(recipeGroups.values())) {
            if (group.isUseForSeatCount()) {
                return true;
            }
        }
        return false;
    }

    public com.selnoto.Tax getTax(String name) {
        for (Enumeration e = getTaxes(); e.hasMoreElements();) {
            com.selnoto.Tax tax = (com.selnoto.Tax)e.nextElement();
            if (tax.getName() != null && tax.getName().equals(name)) {
                return tax;
            }
        }
        return null;
    }

    public com.selnoto.Charity getCharity(String name) {
        for (com.selnoto.Charity charity : getCharities()) {
            if (charity.getName() != null && charity.getName().equals(name)) {
                return charity;
            }
        }
        return null;
    }

    public int getCharityCount(boolean enabledOnly) {
        int count = 0;
        for (com.selnoto.Charity charity : getCharities()) {
            // With enabledOnly false every charity is counted.
            if (!enabledOnly || !charity.isDisabled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * With enabledOnly, disabled payment terminals are left out; with standaloneOnly, those wired
     * to one station (USB or local address) are.
     */
    public List<com.selnoto.PaymentTerminal> getPaymentTerminals(boolean enabledOnly, boolean standaloneOnly) {
        List<com.selnoto.PaymentTerminal> result = new ArrayList<com.selnoto.PaymentTerminal>();
        for (com.selnoto.PaymentTerminal paymentTerminal : getPaymentTerminals()) {
            // Each flag narrows the result only when true; with both false every payment terminal
            // is returned.
            if ((!enabledOnly || !paymentTerminal.isDisabled()) && (!standaloneOnly || paymentTerminal.isStandalone())) {
                result.add(paymentTerminal);
            }
        }
        return result;
    }

    public List<com.selnoto.PaymentTerminal> getPaymentTerminals(boolean enabledOnly) {
        return getPaymentTerminals(enabledOnly, false);
    }

    public int getPaymentTerminalCount(boolean enabledOnly) {
        return getPaymentTerminals(enabledOnly).size();
    }

    public int getPrinterCount() {
        return printers.size();
    }

    public int getLabelPrinterCount() {
        int count = 0;
        for (com.selnoto.Printer printer : getPrinters()) {
            // Disabled label printers are not counted.
            if (printer.isLabelPrinter() && !printer.isDisabled()) {
                count++;
            }
        }
        return count;
    }

    public int getKitchenDisplaysCount() {
        return kitchenDisplays.size();
    }

    /**
     * Everything that announces orders: printers and kitchen displays.
     */
    public List<com.selnoto.Announcer> getAnnouncers() {
        List<com.selnoto.Announcer> result = new ArrayList<com.selnoto.Announcer>();
        // Printers come first, then kitchen displays.
        result.addAll(getPrinters());
        result.addAll(getKitchenDisplays());
        return result;
    }

    public Vector<com.selnoto.alert.Alert> getAlerts(String className) {
        Vector<com.selnoto.alert.Alert> result = new Vector<com.selnoto.alert.Alert>();
        for (Enumeration<com.selnoto.alert.AlertAdapter> e = getAlerts(); e.hasMoreElements();) {
            com.selnoto.alert.AlertAdapter alert = e.nextElement();
            // An exact class name match, so subclasses of the named class are not included.
            if (alert.getClass().getName().equals(className)) {
                result.addElement(alert);
            }
        }
        return result;
    }

    public Vector<com.selnoto.rule.Rule> getRules(String className) {
        Vector<com.selnoto.rule.Rule> result = new Vector<com.selnoto.rule.Rule>();
        for (Enumeration<com.selnoto.rule.Rule> e = getRules(); e.hasMoreElements();) {
            com.selnoto.rule.Rule rule = e.nextElement();
            if (rule.getClass().getName().equals(className)) {
                result.addElement(rule);
            }
        }
        return result;
    }

    /**
     * The enabled rule that charges selections of the item by itself (e.g. X for Y), if any.
     */
    public com.selnoto.rule.Rule getSelectionChargeRule(com.selnoto.MainItem item) {
        // A rule matches when it lists the item's id directly or lists the menu the item is on.
        // The first enabled match in rule order is returned.
        com.selnoto.Menu menu = getMenu(item);
        for (Enumeration<com.selnoto.rule.Rule> e = getRules(); e.hasMoreElements();) {
            com.selnoto.rule.Rule rule = e.nextElement();
            if (!rule.isDisabled() && rule instanceof com.selnoto.rule.SelectionChargeRule
                    && (((com.selnoto.rule.SelectionChargeRule)rule).contains(item.getId())
                    || menu != null && ((com.selnoto.rule.SelectionChargeRule)rule).containsMenu(menu.getId()))) {
                return rule;
            }
        }
        return null;
    }

    /**
     * The foreign currencies of the business day: those opened with, else the store's.
     */
    public Collection<String> getStoreHistoryForeignCurrencyCodes() {
        // Once the day is opened with rates, the opened codes are returned, sorted. An empty map,
        // either closed or opened without foreign currencies, falls back to the model's codes.
        return localExchangeRates.isEmpty() ? getForeignCurrencyCodes() : new TreeSet<String>(localExchangeRates.keySet());
    }

    public int getStoreHistoryForeignCurrencyCodeCount() {
        return getStoreHistoryForeignCurrencyCodes().size();
    }

    public boolean hasAreaLayout() {
        return !areaLocations.isEmpty();
    }

    /**
     * True when a terminal of the store has a scale.
     */
    public boolean hasScales() {
        for (Enumeration e = getTerminals(); e.hasMoreElements();) {
            com.selnoto.Terminal terminal = (com.selnoto.Terminal)e.nextElement();
            // Any terminal with a scale protocol param counts, whatever the value.
            if (terminal.getParam(this, "TS_SCALE_PROTOCOL_TYPE") != null) {
                return true;
            }
        }
        return false;
    }

    public Vector<com.selnoto.Safe> getSafesVector() {
        return new Vector<com.selnoto.Safe>(safes.values());
    }

    public Vector<com.selnoto.CashInOutPettyCashType> getCashInOutPettyCashTypes() {
        return new Vector<CashInOutPettyCashType>(super.getCashInOutPettyCashTypes());
    }

    /**
     * The store's messages valid on the date.
     */
    public Enumeration getMessages(Date date) {
        Vector<com.selnoto.Message> result = new Vector<com.selnoto.Message>();
        for (Enumeration<com.selnoto.Message> e = getMessages(); e.hasMoreElements();) {
            com.selnoto.Message message = e.nextElement();
            // A message is valid strictly after validDate and up to and including expireDate. For
            // example, validDate 10:00 excludes a date of exactly 10:00, while expireDate 18:00
            // includes 18:00. Disabled messages are never returned.
            if (!message.isDisabled() && (message.getValidDate() == null || date.getTime() > message.getValidDate().getTime())
                    && (message.getExpireDate() == null || date.getTime() <= message.getExpireDate().getTime())) {
                result.addElement(message);
            }
        }
        return result.elements();
    }

    /**
     * The messages valid on the date meant for the user; with unreadOnly, those the user has not
     * read yet.
     */
    public Enumeration getMessages(User user, Date date, boolean unreadOnly) {
        Vector<com.selnoto.Message> result = new Vector<com.selnoto.Message>();
        for (Enumeration e = getMessages(date); e.hasMoreElements();) {
            com.selnoto.Message message = (com.selnoto.Message)e.nextElement();
            // Built on the date-filtered list; with unreadOnly false, read messages stay in.
            if (message.isRecipient(user) && (!unreadOnly || !message.isRead(user))) {
                result.addElement(message);
            }
        }
        return result.elements();
    }

    // Users

    @Override
    public User getUser(long id) {
        // Casts to this package's User; a user of another type would throw ClassCastException.
        return (User)users.get(id);
    }

    public User getUser(String id) {
        // Long.parseLong throws NumberFormatException on an id that is not a number.
        return getUser(Long.parseLong(id));
    }

    /**
     * The user whose staff card holds this track.
     */
    public User getUser(byte[] track) {
        if (track != null) {
            for (com.selnoto.User user : getUsers()) {
                // Compared by content against all three tracks, and the first matching user wins.
                if (Arrays.equals(track, user.getTrack1()) || Arrays.equals(track, user.getTrack2()) || Arrays.equals(track, user.getTrack3())) {
                    return (User)user;
                }
            }
        }
        return null;
    }

    /**
     * The user of the store logging in with this number.
     */
    public com.selnoto.User getUser(com.selnoto.Store store, String pin) {
        // Answers only for this store; any other store gives null.
        return store == this ? getUserByEmployeeNumber(pin) : null;
    }

    public User getUserByEmployeeNumber(String employeeNumber) {
        if (employeeNumber != null) {
            for (com.selnoto.User user : getUsers()) {
                if (employeeNumber.equals(user.getEmployeeNumber())) {
                    return (User)user;
                }
            }
        }
        return null;
    }

    public com.selnoto.User getUserByParam(String name, String value) {
        if (value != null) {
            for (com.selnoto.User user : getUsers()) {
                // A null value returns null, and a user without the param never matches.
                if (value.equals(user.getParam(name))) {
                    return user;
                }
            }
        }
        return null;
    }

    public Collection<com.selnoto.User> getUsers(com.selnoto.Store store) {
        // A fresh list either way, empty for another store, so callers may change it.
        return store == this ? new ArrayList<com.selnoto.User>(getUsers()) : new ArrayList<com.selnoto.User>();
    }

    public Collection<com.selnoto.User> getStoreGroupDisabledUsers(com.selnoto.Store store) {
        return store == this ? new ArrayList<com.selnoto.User>(getStoreGroupDisabledUsers()) : new ArrayList<com.selnoto.User>();
    }

    /**
     * A user may clock in when enabled and not clocked in yet.
     */
    public boolean isClockInAllowed(com.selnoto.Store store, com.selnoto.User user, Date dateClock) {
        // Only for this store, and only when the user is enabled and has no open attendance.
        return store == this && user != null && !user.isDisabled() && getClockedInAttendance(user) == null;
    }

    /**
     * The user online orders are placed under: the one granted ONLINE_ORDER_USER.
     */
    public User getOnlineOrderUser() {
        for (com.selnoto.User user : getUsers()) {
            // The first enabled user with the permission, in user order.
            if (!user.isDisabled() && isGranted(user, "ONLINE_ORDER_USER")) {
                return (User)user;
            }
        }
        return null;
    }

    /**
     * The users clocked in as wait staff.
     */
    public Vector<User> getWaitStaff() {
        Vector<User> result = new Vector<User>();
        for (com.selnoto.User user : getUsers()) {
            // Enabled users only; isWaitStaff decides for this store.
            if (!user.isDisabled() && ((User)user).isWaitStaff(this)) {
                result.addElement((User)user);
            }
        }
        return result;
    }

    /**
     * The users that may deliver orders.
     */
    public Collection<User> getDeliveryDrivers() {
        // The TreeSet sorts by the users' natural ordering and keeps one of any users that compare
        // equal.
        TreeSet<User> result = new TreeSet<User>();
        for (com.selnoto.User user : getUsers()) {
            if (!user.isDisabled() && ((User)user).isGranted("DELIVERY_DRIVER")) {
                result.add((User)user);
            }
        }
        return result;
    }

    public boolean hasDeliveryDrivers() {
        return !getDeliveryDrivers().isEmpty();
    }

    // Trusted hosts and key store of the payment hosts

    /**
     * Only the store's own stations are trusted.
     */
    public boolean isTrustedHostName(String hostname) {
        // A host counts only when it is a terminal's network name or IP address, as
        // getTerminal(String) matches.
        return getTerminal(hostname) != null;
    }

    public boolean verifySignature() {
        return true;
    }

    /**
     * The key store that holds the store's key, named after the key alias (selnotoKeyN is in
     * selnotoKeyStoreN).
     */
    public String getKeyStoreFilename() {
        String alias = keyAlias;
        // The number after the prefix names the key store; for example, the prefix followed by "3"
        // gives selnotoKeyStore3, and any other or missing alias gives 1. Android adds BKS. It
        // uses the alias already loaded and does not call loadKeyStoreManagerData.
        String number = alias != null && alias.startsWith(Security.SYNCHRONOUS_KEY_ALIAS_PREFIX) ? alias.substring(Security.SYNCHRONOUS_KEY_ALIAS_PREFIX.length()) : "1";
        return "selnotoKeyStore" + number + (Configuration.isAndroid() ? "BKS" : "");
    }

    public String getKeyAlias() throws Security.KeyStoreManagerException {
        loadKeyStoreManagerData();
        return keyAlias;
    }

    public String getKeyStorePassword() throws Security.KeyStoreManagerException {
        loadKeyStoreManagerData();
        return keyStorePassword;
    }

    public String getKeyPassword() throws Security.KeyStoreManagerException {
        loadKeyStoreManagerData();
        return keyPassword;
    }

    public boolean isAuthenticated() {
        return keyStorePassword != null;
    }

    public void setKeyStoreManagerPassword(String password) {
        this.keyStorePassword = password;
    }

    /**
     * The passwords are handed out by the server to this store's stations only; without them the
     * payment hosts cannot decrypt.
     */
    protected synchronized void loadKeyStoreManagerData() throws Security.KeyStoreManagerException {
        // Asks the server only while any of the three values is missing. Once all three are set,
        // no further call is made. Synchronized, so concurrent getters fetch only once.
        if (keyStorePassword == null || keyAlias == null || keyPassword == null) {
            try {
                StoreRest.KeyStoreManagerPasswords passwords = new StoreClient().getKeyStoreManagerData(this);
                if (passwords != null) {
                    keyStorePassword = passwords.getKeyStorePassword();
                    keyAlias = passwords.getKeyAlias();
                    keyPassword = passwords.getKeyPassword();
                }
            } catch (Exception e) {
                Log.e(e);
            }
            // A partial answer fails too, since all three values are needed.
            if (keyStorePassword == null || keyAlias == null || keyPassword == null) {
                throw new Security.KeyStoreManagerException("Key store not authenticated");
            }
        }
    }

    // Attendance

    /**
     * The user's open attendance, or null.
     */
    public Attendance getAttendance(com.selnoto.User user) {
        return getClockedInAttendance(user);
    }

    public boolean isClockedIn(User user) {
        return getClockedInAttendance(user) != null;
    }

    public Attendance getAttendance(String remoteId) {
        synchronized (attendanceLock) {
            for (com.selnoto.Attendance a : attendance) {
                // A null remote id never matches.
                if (remoteId != null && remoteId.equals(a.getRemoteId())) {
                    return (Attendance)a;
                }
            }
        }
        return null;
    }

    public Attendance getAttendance(long id) {
        synchronized (attendanceLock) {
            for (com.selnoto.Attendance a : attendance) {
                // -1 never matches, so records still holding id -1 cannot be found by id.
                if (id != -1 && a.getId() == id) {
                    return (Attendance)a;
                }
            }
        }
        return null;
    }

    /**
     * Finds an attendance by id, else by remote id, else by user and start.
     */
    public Attendance getAttendance(long id, String remoteId, User user, Date startTime) {
        // The lookups run in this order and stop at the first hit.
        Attendance a = getAttendance(id);
        if (a == null) {
            a = getAttendance(remoteId);
        }
        if (a == null && user != null && startTime != null) {
            // The given start has its milliseconds stripped before it is compared with each stored
            // start.
            Date start = com.selnoto.util.DateUtils.stripMillis(startTime);
            synchronized (attendanceLock) {
                for (com.selnoto.Attendance o : attendance) {
                    if (user.equals(o.getUser()) && start.equals(o.getStart())) {
                        a = (Attendance)o;
                        break;
                    }
                }
            }
        }
        return a;
    }

    public List<com.selnoto.Attendance> getAttendanceVector() {
        synchronized (attendanceLock) {
            // A copy, so callers can iterate without holding attendanceLock.
            return new Vector<com.selnoto.Attendance>(attendance);
        }
    }

    public Vector<com.selnoto.Attendance> getAttendanceVector(User user) {
        Vector<com.selnoto.Attendance> result = new Vector<com.selnoto.Attendance>();
        synchronized (attendanceLock) {
            for (com.selnoto.Attendance a : attendance) {
                // Disabled records are left out; a null user gives an empty result.
                if (user != null && user.equals(a.getUser()) && !a.isDisabled()) {
                    result.addElement(a);
                }
            }
        }
        return result;
    }

    public boolean hasAttendancePending() {
        synchronized (attendanceLock) {
            for (com.selnoto.Attendance a : attendance) {
                // A record counts as pending while it is new or updated.
                if (a.isNew() || a.isUpdated()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clocks the user in; on success the status holds the new attendance.
     */
    public Status clockIn(User user, User forcedBy, String reason, Date date, Role role) {
        Status status = new Status();
        ResourceBundle rb = Selnoto.getResourceBundle();
        // Held for the whole clock-in, so two clock-ins of the same user cannot both pass the
        // already-clocked-in check.
        synchronized (attendanceLock) {
            Attendance current = getClockedInAttendance(user);
            if (current != null) {
                status.setError(true);
                status.setMessage(rb.getString("STORE_USER_ALREADY_CLOCKED_SINCE_X", new String[] {current.getFinalStart().toString()}));
            } else if (forcedBy != null || Manager.getIntegrationManager().isScheduled(this, user, role, status)) {
                try {
                    Attendance a = new Attendance(this, user);
                    a.setRemoteId(StoreManager.generateRemoteId(Manager.getTerminal()));
                    a.setLastUpdated();
                    // A null date means the current time.
                    Date start = date == null ? new Date() : date;
                    if (forcedBy != null) {
                        // A forced start records who forced it and why.
                        a.setStart(start, forcedBy, reason);
                    } else {
                        a.setStart(start);
                    }
                    if (role != null) {
                        a.setRole(role);
                        // The wages come from the role at clock-in time.
                        a.setHourlyWages(role);
                    }
                    add(a);
                    // The new record is added to the store and set as the user's current
                    // attendance before events and saving.
                    user.setAttendance(a);
                    Manager.getStoreManager().fireEvent(a);
                    Manager.getStoreManager().saveStoreLater(a);
                    status.setStatus(a);
                    status.setMessage(rb.getString("CLOCKED_IN"));
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
            }
        }
        return status;
    }

    /**
     * Clocks the user out with the tips reported; on success the status holds the attendance. A
     * user granted REPORT_TIPS whose clock-out has not yet come back from the tip declaration (it
     * returns the prompt's delivery charges) is asked for it first (promptForTips).
     */
    public Status clockOut(User user, Date date, Long cashTips, Long nonCashTips, Long tipOut, Long deliveryCharges) {
        Status status = new Status();
        ResourceBundle rb = Selnoto.getResourceBundle();
        synchronized (attendanceLock) {
            Attendance a = getClockedInAttendance(user);
            if (a == null) {
                status.setError(true);
                status.setMessage(rb.getString("STORE_USER_NOT_CLOCKED_IN"));
            } else if (deliveryCharges == null && user.isGranted("REPORT_TIPS")) {
                Application.generatePromptFor("promptForTips", getTipsToDeclare(a), status);
            } else {
                try {
                    Date end = date == null ? new Date() : date;
                    // A running break ends at the same time as the shift.
                    if (a.isOnBreak()) {
                        a.getCurrentBreak().setEnd(end);
                    }
                    // Null tip values leave the amounts already recorded.
                    if (cashTips != null) {
                        a.setCashTips(cashTips);
                    }
                    if (nonCashTips != null) {
                        a.setNonCashTips(nonCashTips);
                    }
                    if (tipOut != null) {
                        a.setTipOut(tipOut);
                    }
                    if (deliveryCharges != null) {
                        a.setDeliveryCharges(deliveryCharges);
                    }
                    a.setGrossSales(getNetSales(a));
                    a.setEnd(end);
                    a.setLastUpdated();
                    // The user's current attendance is cleared only when it is this record.
                    if (user.getAttendance() == a) {
                        user.setAttendance(null);
                    }
                    Manager.getStoreManager().fireEvent(a);
                    Manager.getStoreManager().saveStoreLater(a);
                    // The alerts are sent after the save is queued.
                    AlertManager.sendShiftLongerThan(this, a);
                    AlertManager.sendReportedTipsLowerThan(this, a);
                    AlertManager.sendAttendanceClockOut(this, a);
                    status.setStatus(a);
                    status.setMessage(rb.getString("CLOCK_OUT"));
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
            }
        }
        return status;
    }

    /**
     * Starts a break for the clocked-in user, or ends the running one.
     */
    public Status setBreak(User user) {
        Status status = new Status();
        ResourceBundle rb = Selnoto.getResourceBundle();
        synchronized (attendanceLock) {
            Attendance a = getClockedInAttendance(user);
            if (a == null) {
                status.setError(true);
                status.setMessage(rb.getString("STORE_USER_NOT_CLOCKED_IN"));
            } else {
                try {
                    Date now = new Date();
                    // Toggles: ends the running break, or else starts a new one at the current
                    // time.
                    if (a.isOnBreak()) {
                        a.getCurrentBreak().setEnd(now);
                        status.setMessage(rb.getString("BREAK_END"));
                    } else {
                        a.add(now);
                        status.setMessage(rb.getString("BREAK_START"));
                    }
                    a.setLastUpdated();
                    Manager.getStoreManager().fireEvent(a);
                    Manager.getStoreManager().saveStoreLater(a);
                    status.setStatus(a);
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
            }
        }
        return status;
    }

    /**
     * Sales of the orders the attendance's user created during the attendance.
     */
    public long getNetSales(Attendance attendance) {
        long total = 0;
        OrderManager orderManager = Manager.getOrderManager();
        // Counts orders owned by the attendance's user and created within [start, end), with
        // refunds subtracted; an attendance with no end runs up to now. For example, sales of 1000
        // and 500 and a refund of 200 in the window give 1300. The result is 0 without an order
        // manager or a start.
        if (orderManager != null && attendance.getFinalStart() != null) {
            long start = attendance.getFinalStart().getTime();
            long end = attendance.getFinalEnd() == null ? System.currentTimeMillis() : attendance.getFinalEnd().getTime();
            for (Enumeration e = orderManager.getOrders(); e.hasMoreElements();) {
                CustomerOrder order = (CustomerOrder)e.nextElement();
                if (!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(attendance.getUser())
                        && order.getLocalCreated() >= start && order.getLocalCreated() < end) {
                    total += (order.getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * order.getSubTotal();
                }
            }
        }
        return total;
    }

    /**
     * The non-cash tips and delivery charges of the orders the attendance's user had during the
     * attendance, as text numbers; tips of a refund order count against.
     */
    private Map<String, String> getTipsToDeclare(Attendance attendance) {
        long nonCashTips = 0, deliveryCharges = 0;
        for (Enumeration e = Manager.getOrderManager().getOrders(); e.hasMoreElements();) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            // Unlike getNetSales there is no end bound: every order of the user from the start on
            // counts.
            if (!order.isFutureOrder() && attendance.getUser().equals(order.getOwner())
                    && order.getLocalCreated() >= attendance.getFinalStart().getTime()) {
                // Delivery charges are added for every matching order, refunds included, without a
                // sign.
                deliveryCharges += order.getDeliveryCharge(false);
                for (com.selnoto.Payment payment : order.getPayments()) {
                    // Void and cash payments are left out, and refund tips are subtracted. For
                    // example, tips of 300 and 150 with a refund tip of 100 give 350.
                    if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CASH) {
                        nonCashTips += (order.getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * payment.getTip();
                    }
                }
            }
        }
        Map<String, String> tips = new HashMap<String, String>();
        // Stored as decimal text, the form the prompt map carries.
        tips.put("nonCashTips", Long.toString(nonCashTips));
        tips.put("deliveryCharges", Long.toString(deliveryCharges));
        return tips;
    }

    // Auth requests

    public AuthRequest getAuthRequest(long id) {
        synchronized (authRequestLock) {
            for (com.selnoto.AuthRequest authRequest : authRequests) {
                // -1 never matches.
                if (id != -1 && authRequest.getId() == id) {
                    return (AuthRequest)authRequest;
                }
            }
        }
        return null;
    }

    /**
     * The auth requests with this param value (e.g. ORDER_REMOTE_ID).
     */
    public Enumeration getAuthRequests(String name, String value) {
        Vector<com.selnoto.AuthRequest> result = new Vector<com.selnoto.AuthRequest>();
        synchronized (authRequestLock) {
            for (com.selnoto.AuthRequest authRequest : authRequests) {
                // A null value matches nothing; the name is passed as it is to each request's
                // getParam.
                if (value != null && value.equals(authRequest.getParam(name))) {
                    result.addElement(authRequest);
                }
            }
        }
        return result.elements();
    }

    public Vector getAuthRequestsVector() {
        synchronized (authRequestLock) {
            // A copy, so callers can iterate without holding authRequestLock.
            return new Vector<com.selnoto.AuthRequest>(authRequests);
        }
    }

    // Cash in/out

    public com.selnoto.CashInOut getCashInOut(long id) {
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                // -1 never matches.
                if (id != -1 && cashInOut.getId() == id) {
                    return cashInOut;
                }
            }
        }
        return null;
    }

    /**
     * The cash in/out of the attendance (tip pools record the shift they belong to).
     */
    public com.selnoto.CashInOut getCashInOut(Attendance attendance) {
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                // Matched by the attendance's remote id; an attendance without one matches
                // nothing.
                if (attendance != null && attendance.getRemoteId() != null && attendance.getRemoteId().equals(cashInOut.getAttendanceRemoteId())) {
                    return cashInOut;
                }
            }
        }
        return null;
    }

    /**
     * The cash in/out of the user on the drawer with these cash-in and cash-out dates.
     */
    public com.selnoto.CashInOut getCashInOut(com.selnoto.User user, Date cashInDate, com.selnoto.CashDrawer cashDrawer, Date cashOutDate) {
        // The given dates are stripped of milliseconds. The stored cash-out date is stripped too
        // before comparing, while the stored cash-in date is compared as it is. A null date
        // matches only records with no date there.
        Date in = cashInDate == null ? null : com.selnoto.util.DateUtils.stripMillis(cashInDate);
        Date out = cashOutDate == null ? null : com.selnoto.util.DateUtils.stripMillis(cashOutDate);
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                if (user != null && user.equals(cashInOut.getUser())
                        && (cashDrawer == null ? cashInOut.getCashDrawer() == null : cashDrawer.equals(cashInOut.getCashDrawer()))
                        && (in == null ? cashInOut.getCashInDate() == null : in.equals(cashInOut.getCashInDate()))
                        && (out == null ? cashInOut.getCashOutDate() == null : cashInOut.getCashOutDate() != null && out.equals(com.selnoto.util.DateUtils.stripMillis(cashInOut.getCashOutDate())))) {
                    return cashInOut;
                }
            }
        }
        return null;
    }

    public boolean hasCashInOutsPending() {
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                if (cashInOut.isNew() || cashInOut.isUpdated()) {
                    return true;
                }
            }
        }
        // Petty cash counts only when it is updated. The drawers are read outside cashInOutLock.
        for (Enumeration e = getCashDrawers(); e.hasMoreElements();) {
            com.selnoto.CashDrawer cashDrawer = (com.selnoto.CashDrawer)e.nextElement();
            for (CashInOutPettyCash pettyCash : cashDrawer.getPettyCash()) {
                if (pettyCash.isUpdated()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSafeDepositWithdrawalPending() {
        for (Enumeration<com.selnoto.Safe> e = getSafes(); e.hasMoreElements();) {
            // The first safe with new deposits or withdrawals makes it true.
            if (e.nextElement().hasNewDepositWithdrawals()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cash-ins of the drawer that are not cashed out yet.
     */
    public Vector<com.selnoto.CashInOut> getCashedInCashInOut(com.selnoto.CashDrawer cashDrawer) {
        Vector<com.selnoto.CashInOut> result = new Vector<com.selnoto.CashInOut>();
        for (com.selnoto.CashInOut cashInOut : getCashInOut(cashDrawer)) {
            // Cashed in and not yet out. A null drawer gives an empty result.
            if (cashDrawer != null && cashInOut.getCashInDate() != null && cashInOut.getCashOutDate() == null) {
                result.addElement(cashInOut);
            }
        }
        return result;
    }

    /**
     * The user's cash-in on the drawer that is not cashed out yet.
     */
    public com.selnoto.CashInOut getCashedInCashInOut(com.selnoto.User user, com.selnoto.CashDrawer cashDrawer) {
        for (com.selnoto.CashInOut cashInOut : getCashedInCashInOut(cashDrawer)) {
            // The first open cash-in of the user on the drawer.
            if (user != null && user.equals(cashInOut.getUser())) {
                return cashInOut;
            }
        }
        return null;
    }

    public boolean isCashedIn(com.selnoto.CashDrawer cashDrawer) {
        // Takes cashInOutLock, which is reentrant, so callers already holding it may call this
        // too.
        synchronized (cashInOutLock) {
            return !getCashedInCashInOut(cashDrawer).isEmpty();
        }
    }

    public boolean isCashedIn(com.selnoto.User user, com.selnoto.CashDrawer cashDrawer) {
        synchronized (cashInOutLock) {
            return getCashedInCashInOut(user, cashDrawer) != null;
        }
    }

    /**
     * True when a drawer of the terminal is cashed in.
     */
    public boolean isCashedIn(Terminal terminal) {
        synchronized (cashInOutLock) {
            return isCashedInNoLock(terminal);
        }
    }

    public boolean isCashedInNoLock(Terminal terminal) {
        // The same check without taking cashInOutLock. Any drawer of the terminal with an open
        // cash-in makes it true.
        for (Object cashDrawer : terminal.getCashDrawersVector()) {
            if (!getCashedInCashInOut((com.selnoto.CashDrawer)cashDrawer).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The terminal's drawers that are cashed in.
     */
    public Vector<com.selnoto.CashDrawer> getCashedInCashDrawers(Terminal terminal) {
        synchronized (cashInOutLock) {
            return getCashedInCashDrawersNoLock(terminal);
        }
    }

    public Vector<com.selnoto.CashDrawer> getCashedInCashDrawersNoLock(Terminal terminal) {
        Vector<com.selnoto.CashDrawer> result = new Vector<com.selnoto.CashDrawer>();
        // Called inside cashInOutLock by the methods here that already hold it.
        for (Object cashDrawer : terminal.getCashDrawersVector()) {
            if (!getCashedInCashInOut((com.selnoto.CashDrawer)cashDrawer).isEmpty()) {
                result.addElement((com.selnoto.CashDrawer)cashDrawer);
            }
        }
        return result;
    }

    /**
     * The terminal's drawers the user is cashed in on.
     */
    public Vector<com.selnoto.CashDrawer> getCashedInCashDrawers(User user, Terminal terminal) {
        Vector<com.selnoto.CashDrawer> result = new Vector<com.selnoto.CashDrawer>();
        synchronized (cashInOutLock) {
            for (Object cashDrawer : terminal.getCashDrawersVector()) {
                // A drawer counts only when this user has an open cash-in on it; other users'
                // cash-ins do not count.
                if (getCashedInCashInOut(user, (com.selnoto.CashDrawer)cashDrawer) != null) {
                    result.addElement((com.selnoto.CashDrawer)cashDrawer);
                }
            }
        }
        return result;
    }

    /**
     * Drawer cash-outs (postponed ones included).
     */
    public Vector<com.selnoto.CashInOut> getCashedOutCashDrawerCashInOut() {
        Vector<com.selnoto.CashInOut> result = new Vector<com.selnoto.CashInOut>();
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                // The kind is decided by CashInOut itself.
                if (cashInOut.isCashDrawerCashOut()) {
                    result.addElement(cashInOut);
                }
            }
        }
        return result;
    }

    public Vector<com.selnoto.CashInOut> getCashedOutCashDrawerCashInOut(User user) {
        Vector<com.selnoto.CashInOut> result = new Vector<com.selnoto.CashInOut>();
        for (com.selnoto.CashInOut cashInOut : getCashedOutCashDrawerCashInOut()) {
            if (user != null && user.equals(cashInOut.getUser())) {
                result.addElement(cashInOut);
            }
        }
        return result;
    }

    /**
     * User cash-outs, tip pools excluded.
     */
    public Vector<com.selnoto.CashInOut> getCashedOutUserCashInOut() {
        Vector<com.selnoto.CashInOut> result = new Vector<com.selnoto.CashInOut>();
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                // Splits user cash-outs: those with a tip pool go to getCashedOutTipPoolCashInOut,
                // the rest come here.
                if (cashInOut.isUserCashOut() && !cashInOut.hasTipPool()) {
                    result.addElement(cashInOut);
                }
            }
        }
        return result;
    }

    public Vector<com.selnoto.CashInOut> getCashedOutUserCashInOut(User user) {
        Vector<com.selnoto.CashInOut> result = new Vector<com.selnoto.CashInOut>();
        for (com.selnoto.CashInOut cashInOut : getCashedOutUserCashInOut()) {
            if (user != null && user.equals(cashInOut.getUser())) {
                result.addElement(cashInOut);
            }
        }
        return result;
    }

    public Vector getCashedOutTipPoolCashInOut() {
        Vector<com.selnoto.CashInOut> result = new Vector<com.selnoto.CashInOut>();
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                if (cashInOut.isUserCashOut() && cashInOut.hasTipPool()) {
                    result.addElement(cashInOut);
                }
            }
        }
        return result;
    }

    /**
     * All drawer and user cash-outs.
     */
    public Vector<com.selnoto.CashInOut> getCashedOutCashInOut() {
        Vector<com.selnoto.CashInOut> result = new Vector<com.selnoto.CashInOut>();
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                // Any record with a cash-out date, whatever its kind.
                if (cashInOut.getCashOutDate() != null) {
                    result.addElement(cashInOut);
                }
            }
        }
        return result;
    }

    public boolean isCashedInTipPool(User user) {
        for (com.selnoto.CashInOut cashInOut : getTipPoolCashInOut(user)) {
            // Any of the user's tip pool records without a cash-out date means the user is still
            // in the pool.
            if (cashInOut.getCashOutDate() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tip pools someone is still cashed in on, by remote id, with their names.
     */
    public Hashtable getActiveTipPools() {
        Hashtable<String, String> result = new Hashtable<String, String>();
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                if (cashInOut.hasTipPool() && cashInOut.getCashOutDate() == null) {
                    // Keyed by remote id, so several members of one pool give one entry. A null
                    // name becomes an empty string because a Hashtable refuses null values.
                    result.put(cashInOut.getTipPoolRemoteId(), cashInOut.getTipPoolName() == null ? "" : cashInOut.getTipPoolName());
                }
            }
        }
        return result;
    }

    /**
     * What the cash-outs of a tip pool pay out, by currency.
     */
    public TreeMap<String, Long> getTipPoolCashDueTotal(String tipPoolRemoteId, boolean payOutNonCashTips, boolean payOutDeliveryCharges) {
        TreeMap<String, Long> result = new TreeMap<String, Long>();
        for (com.selnoto.CashInOut cashInOut : getTipPoolCashInOut(tipPoolRemoteId)) {
            // Only members already cashed out count. The main currency adds the cash due when it
            // is not zero, and each foreign currency adds its cash tendered. For example, members
            // due 500 and 300 in USD plus one with 20 EUR tendered give {EUR=20, USD=800}, since
            // the TreeMap sorts by code.
            if (cashInOut.getCashOutDate() != null) {
                long total = cashInOut.getCashDue(payOutNonCashTips, payOutDeliveryCharges);
                if (total != 0) {
                    Long amount = result.get(cashInOut.getCurrencyCode());
                    result.put(cashInOut.getCurrencyCode(), (amount == null ? 0 : amount) + total);
                }
                for (String code : cashInOut.getForeignCurrencyCodes()) {
                    com.selnoto.CashInOut.ForeignCurrencyCashOutTotals totals = cashInOut.getForeignCurrencyTotals(code);
                    if (totals != null) {
                        Long amount = result.get(code);
                        result.put(code, (amount == null ? 0 : amount) + totals.getCashTendered());
                    }
                }
            }
        }
        return result;
    }

    /**
     * The users whose sales, gratuities or tips are not all cashed out yet, and those still in a
     * tip pool.
     */
    public Vector getUsersNotCashedOut() {
        Vector<com.selnoto.User> result = new Vector<com.selnoto.User>();
        OrderManager orderManager = Manager.getOrderManager();
        if (orderManager != null) {
            for (Enumeration e = orderManager.getOrders(); e.hasMoreElements();) {
                CustomerOrder order = (CustomerOrder)e.nextElement();
                // Future orders are skipped.
                if (order.isFutureOrder()) {
                    continue;
                }
                for (com.selnoto.Payment payment : order.getPayments()) {
                    // Auth-only payments that are not void are skipped; void ones are still
                    // checked.
                    if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY && !payment.isVoid()) {
                        continue;
                    }
                    // A payment not taken through a drawer has to be cashed out by its responsible
                    // user. Each user is listed once, in the order first found.
                    if (payment.getCashDrawer() == null && !isCashedOutSubTotal(payment.getRemoteId())) {
                        com.selnoto.User user = com.selnoto.CashInOut.getResponsibleUserForSubTotal(this, payment);
                        if (user != null && !result.contains(user)) {
                            result.addElement(user);
                        }
                    }
                    // Gratuity and tip are checked apart from the subtotal, and only when their
                    // sum is not zero.
                    if (!isCashedOutGratuityAndTip(payment.getRemoteId()) && payment.getGratuity() + payment.getTip() != 0) {
                        com.selnoto.User user = com.selnoto.CashInOut.getReceiverOfGratuityAndTip(this, payment);
                        if (user != null && !result.contains(user)) {
                            result.addElement(user);
                        }
                    }
                }
            }
        }
        synchronized (cashInOutLock) {
            for (com.selnoto.CashInOut cashInOut : cashInOuts) {
                // Users still cashed in on a tip pool are added too.
                if (cashInOut.hasTipPool() && cashInOut.getCashOutDate() == null && !result.contains(cashInOut.getUser())) {
                    result.addElement(cashInOut.getUser());
                }
            }
        }
        return result;
    }

    /**
     * What the drawer should hold now (main currency), or null when it is not cashed in.
     */
    public Long getCalculatedCashOutAmount(CashDrawer cashDrawer, OrderManager orderManager) {
        synchronized (cashInOutLock) {
            Vector<com.selnoto.CashInOut> cashedIn = getCashedInCashInOut(cashDrawer);
            if (cashedIn.isEmpty()) {
                return null;
            }
            // Uses the drawer's first open cash-in. preCashOut computes the figures, and the
            // finally block always runs undoPreCashOut after the return value is taken, so the
            // record is left as it was. Any error gives null, the same as not being cashed in.
            CashInOut cashInOut = (CashInOut)cashedIn.firstElement();
            try {
                cashInOut.preCashOut(orderManager, cashDrawer);
                return cashInOut.getCalculatedCashOutAmount();
            } catch (Exception e) {
                Log.e(e);
                return null;
            } finally {
                cashInOut.undoPreCashOut();
            }
        }
    }

    /**
     * The safe drawers are cashed out into: the store's only safe, none when there are several
     * (the request then names one).
     */
    public Safe getCashDrawerCashOutSafe(Status status) {
        List<com.selnoto.Safe> all = new ArrayList<com.selnoto.Safe>(safes.values());
        // Exactly one safe is returned; zero or several safes give null.
        return all.size() == 1 ? (Safe)all.get(0) : null;
    }

    /**
     * May the user take cash on the terminal. A terminal without drawers takes it for the user (it
     * is cashed out with the user); otherwise one of its drawers must be cashed in, and the status
     * carries the drawer to use (the user's own first).
     */
    public Status allowCashHandlingOnTerminal(UIRequestEventMessage message, User user, Terminal terminal) {
        Status status = new Status();
        // A terminal without drawers passes with nothing in the status. Otherwise the user's own
        // cashed-in drawers are preferred, then any cashed-in drawer of the terminal, and the
        // first one goes into the status.
        if (terminal.getCashDrawerCount() > 0) {
            synchronized (cashInOutLock) {
                Vector<com.selnoto.CashDrawer> cashDrawers = getCashedInCashDrawers(user, terminal);
                if (cashDrawers.isEmpty()) {
                    cashDrawers = getCashedInCashDrawersNoLock(terminal);
                }
                if (cashDrawers.isEmpty()) {
                    status.setError(true);
                    status.setMessage(Selnoto.getResourceBundle().getString("CASH_DRAWER_NOT_CASHED_IN"));
                } else {
                    status.setStatus(cashDrawers.firstElement());
                }
            }
        }
        return status;
    }

    /**
     * May the user take cash into this drawer: it must be cashed in.
     */
    public Status allowCashHandling(UIRequestEventMessage message, User user, Terminal terminal, CashDrawer cashDrawer) {
        Status status = new Status();
        // A null drawer always passes.
        if (cashDrawer != null && !isCashedIn(cashDrawer)) {
            status.setError(true);
            status.setMessage(Selnoto.getResourceBundle().getString("CASH_DRAWER_NOT_CASHED_IN"));
        }
        return status;
    }

    /**
     * Records petty cash on the drawer (paid out when negative) and hands it to the store manager
     * to be sent.
     */
    public CashInOutPettyCash addPettyCash(CashDrawer cashDrawer, User user, Terminal terminal, long amount, String note, String type, boolean interimDeposit, String currencyCode) {
        // Stamped with the current batch, so close() drops it once it is synced. A null currency
        // means the store's own.
        CashInOutPettyCash pettyCash = new CashInOutPettyCash(user, terminal, amount, note, new Date(), getBatchId(), type, interimDeposit,
                currencyCode == null ? getCurrencyCode() : currencyCode);
        cashDrawer.add(pettyCash);
        StoreManager storeManager = Manager.getStoreManager();
        // Without a store manager the petty cash stays on the drawer only, with no event and no
        // save.
        if (storeManager != null) {
            storeManager.fireEvent(pettyCash);
            storeManager.saveStoreLater(pettyCash);
            storeManager.saveStoreLater(cashDrawer);
        }
        return pettyCash;
    }

    /**
     * Moves a tip and gratuity (amount signed by the caller) through petty cash of a drawer cashed
     * in on the terminal (the user's own first); the drawer used is returned, null when none.
     */
    public CashDrawer handleTipAndGratuityThroughPettyCash(User user, Terminal terminal, long amount) {
        CashDrawer cashDrawer = null;
        if (terminal != null) {
            // The same drawer choice as allowCashHandlingOnTerminal. The petty cash itself is
            // added after the lock is released.
            synchronized (cashInOutLock) {
                Vector<com.selnoto.CashDrawer> cashDrawers = getCashedInCashDrawers(user, terminal);
                if (cashDrawers.isEmpty()) {
                    cashDrawers = getCashedInCashDrawersNoLock(terminal);
                }
                if (!cashDrawers.isEmpty()) {
                    cashDrawer = (CashDrawer)cashDrawers.firstElement();
                }
            }
            if (cashDrawer != null) {
                handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, amount);
            }
        }
        return cashDrawer;
    }

    public void handleTipAndGratuityThroughPettyCash(User user, Terminal terminal, CashDrawer cashDrawer, long amount) {
        // The note is the user's name, and the type is the localized tip and gratuity label,
        // always in the store's currency.
        addPettyCash(cashDrawer, user, terminal, amount, user.getName(),
                Selnoto.getResourceBundle().getString("GRATUITY_AND_OR_TIP_PETTY_CASH_TYPE"), false, getCurrencyCode());
    }

    /**
     * Cashes the user in on the drawer. The first cash-in of a drawer needs its count
     * (promptForBreakDown), or takes it from the safe; later ones add the user to the drawer.
     */
    public void cashInCashDrawer(User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy,
            TreeMap<Long, Integer> cashInBreakDown, Status status, Safe safe, boolean verifySynchronization) throws Exception {
        ResourceBundle rb = Selnoto.getResourceBundle();
        // A missing drawer or user is rejected before any synchronization or lock.
        if (cashDrawer == null || user == null) {
            status.setError(true);
            status.setMessage("Invalid request.");
            return;
        }
        StoreManager storeManager = Manager.getStoreManager();
        // With verifySynchronization, the cash-in is refused until pending updates are sent and
        // the drawer's cash records are synchronized; both checks report through status.
        if (verifySynchronization && (storeManager.hasUpdatesPending(true, false, status)
                || !storeManager.synchronizeAllCashInOut(cashDrawer, false, status))) {
            return;
        }
        synchronized (cashInOutLock) {
            // Checked under cashInOutLock, so the same user cannot be cashed in twice on one
            // drawer.
            if (isCashedIn(user, cashDrawer)) {
                status.setError(true);
                status.setMessage(rb.getString("ALREADY_CASHED_IN"));
                return;
            }
            // The first cash-in of a drawer needs its opening count: without a breakdown, the
            // prompt asks for one in the store currency and nothing changes. Later users join with
            // amount 0 and no breakdown.
            boolean first = !isCashedIn(cashDrawer);
            if (first && cashInBreakDown == null) {
                Application.generatePromptFor("promptForBreakDown", getCurrencyCode(), status);
                return;
            }
            long amount = first && cashInBreakDown != null ? com.selnoto.CashInOut.getBreakDownTotal(cashInBreakDown) : 0;
            CashInOut cashInOut = new CashInOut(this, user, getBatchId());
            cashInOut.cashIn(cashDrawer, amount, terminal, forcedBy, first ? cashInBreakDown : null);
            add(cashInOut);
            // Only the first cash-in, with its breakdown, takes the cash from the safe.
            if (first && safe != null && cashInBreakDown != null) {
                safe.handleCashDrawerCashIn(this, terminal, user, cashInOut);
            }
            storeManager.fireEvent(cashInOut);
            storeManager.saveStoreLater(cashInOut);
            // The drawer opens only for its first cash-in.
            if (first) {
                cashDrawer.openDrawer(terminal);
            }
        }
    }

    /**
     * Takes the user off the drawer without counting it.
     */
    public void deassignCashDrawer(User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy, Status status) throws Exception {
        synchronized (cashInOutLock) {
            CashInOut cashInOut = (CashInOut)getCashedInCashInOut(user, cashDrawer);
            if (cashInOut == null) {
                status.setError(true);
                status.setMessage(Selnoto.getResourceBundle().getString("CASH_DRAWER_NOT_CASHED_IN"));
                return;
            }
            if (getCashedInCashInOut(cashDrawer).size() == 1) {
                // The last user on the drawer cashes it out instead.
                status.setError(true);
                status.setMessage(Selnoto.getResourceBundle().getString("CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT"));
                return;
            }
            // Recorded against forcedBy when given, or else the user.
            cashInOut.deassignCashDrawer(terminal, forcedBy == null ? user : forcedBy);
            Manager.getStoreManager().fireEvent(cashInOut);
            Manager.getStoreManager().saveStoreLater(cashInOut);
        }
    }

    /**
     * Cashes out the drawer: the counts of each currency are asked for (promptForBreakDown with
     * the amounts the drawer should hold); the other users on it are taken off; a count of -1
     * postpones it. The counted cash goes to the cash-out safe when there is one.
     */
    public void cashOutCashDrawer(CashOutCashDrawer cashOutCashDrawer, User user, Terminal terminal, OrderManager orderManager, User forcedBy,
            boolean ignoreOpenOrders, Status status) throws Exception {
        ResourceBundle rb = Selnoto.getResourceBundle();
        // The drawer id from the request is resolved here; a missing or unknown id is rejected.
        CashDrawer cashDrawer = cashOutCashDrawer.getCashDrawer() == null ? null : (CashDrawer)getCashDrawer(cashOutCashDrawer.getCashDrawer().longValue());
        if (cashDrawer == null) {
            status.setError(true);
            status.setMessage("Invalid request.");
            return;
        }
        synchronized (cashInOutLock) {
            Vector<com.selnoto.CashInOut> cashedIn = getCashedInCashInOut(cashDrawer);
            if (cashedIn.isEmpty()) {
                status.setError(true);
                status.setMessage(rb.getString("CASH_DRAWER_NOT_CASHED_IN"));
                return;
            }
            // With ignoreOpenOrders false, any open order tied to the drawer blocks the cash-out
            // and is named in the error.
            if (!ignoreOpenOrders) {
                CustomerOrder open = orderManager.hasOpenOrders(cashDrawer);
                if (open != null) {
                    status.setError(true);
                    status.setMessage(rb.getString("CASH_OUT_CASH_DRAWER_OPEN_ORDER_X_EXISTS", new String[] {open.getName()}));
                    return;
                }
            }
            // Cashing out the last cashed-in drawer while users still owe cash-outs asks a yes/no
            // question, unless user cash-outs are off. A yes comes back as
            // isIgnoreCashOutLastCashDrawer.
            if (!cashOutCashDrawer.isIgnoreCashOutLastCashDrawer() && isLastCashDrawer(cashDrawer) && !getUsersNotCashedOut().isEmpty()
                    && !Boolean.parseBoolean(getParam("NO_USER_CASH_OUTS"))) {
                Application.generatePromptFor("promptYesNo", "ignoreCashOutLastCashDrawer", status);
                status.setMessage(rb.getString("CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT_CONFIRM"));
                return;
            }
            // The requesting user's cash-in is used when there is one, or else the drawer's first;
            // the other users are taken off below.
            CashInOut cashInOut = (CashInOut)getCashedInCashInOut(user, cashDrawer);
            if (cashInOut == null) {
                cashInOut = (CashInOut)cashedIn.firstElement();
            }
            // preCashOut computes the expected amounts. On the prompt path it is undone before
            // returning; on the count path it stays in effect for cashOut.
            cashInOut.preCashOut(orderManager, cashDrawer);
            // No counts yet: the prompt lists the main currency first, then the foreign ones, each
            // with its expected amount as text.
            if (cashOutCashDrawer.getCashOutCountByCurrencyCode() == null || cashOutCashDrawer.getCashOutCountByCurrencyCode().isEmpty()) {
                ArrayList<String> codes = new ArrayList<String>();
                HashMap<String, Object> amounts = new HashMap<String, Object>();
                codes.add(cashInOut.getCurrencyCode());
                amounts.put(cashInOut.getCurrencyCode(), Long.toString(cashInOut.getCalculatedCashOutAmount()));
                for (String code : cashInOut.getForeignCurrencyCodes()) {
                    codes.add(code);
                    amounts.put(code, Long.toString(cashInOut.getCalculatedCashOutAmount(code)));
                }
                cashInOut.undoPreCashOut();
                Application.generatePromptFor("promptForBreakDown", codes, status);
                Map map = ((MappableMap)status.getStatus()).getMap();
                map.put("calculatedCashOutAmount", amounts);
                // Only users who may see the drawer's figures get the count checked against them.
                map.put("verifyAmount", Boolean.valueOf(user.isGranted("CASH_OUT_CASH_DRAWER_VIEW")));
                map.put("mismatchAllowed", Boolean.TRUE);
                return;
            }
            Date now = new Date();
            // The other users are taken off, each recorded as their own actor, before the counted
            // cash-out.
            for (com.selnoto.CashInOut other : cashedIn) {
                if (other != cashInOut) {
                    ((CashInOut)other).deassignCashDrawer(terminal, (com.selnoto.touchscreen.User)other.getUser());
                    Manager.getStoreManager().fireEvent((CashInOut)other);
                    Manager.getStoreManager().saveStoreLater(other);
                }
            }
            cashOut(cashInOut, cashOutCashDrawer, terminal, forcedBy, now);
            // A postponed cash-out (a count of -1) defers the safe. Otherwise the request's safe
            // wins, or else the store's only safe.
            if (!cashInOut.isCashDrawerCashOutPostponed()) {
                Safe safe = cashOutCashDrawer.getSafe() != null ? (Safe)getSafe(cashOutCashDrawer.getSafe().longValue()) : getCashDrawerCashOutSafe(new Status());
                if (safe != null) {
                    safe.handleCashDrawerCashOut(this, terminal, user, cashInOut);
                }
            }
            Manager.getStoreManager().fireEvent(cashInOut);
            Manager.getStoreManager().saveStoreLater(cashInOut);
            cashDrawer.openDrawer(terminal);
            // Printed with a throwaway status, so printing problems do not change the result of
            // the cash-out.
            cashInOut.printCashDrawerReport(orderManager, false, new Status(), Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
        }
    }

    /**
     * Counts a drawer whose cash-out was postponed.
     */
    public void cashOutPostponedCashDrawer(CashOutCashDrawer cashOutCashDrawer, User user, Terminal terminal, OrderManager orderManager, User forcedBy, Status status) throws Exception {
        synchronized (cashInOutLock) {
            com.selnoto.CashDrawer cashDrawer = getCashDrawer(cashOutCashDrawer.getCashDrawer().longValue());
            // Found by the user, drawer and cash-in and cash-out dates of the postponed record. A
            // record that is missing or no longer postponed is reported as already cashed out.
            CashInOut cashInOut = (CashInOut)getCashInOut(getUser(cashOutCashDrawer.getPostponedCashInOutUser().longValue()),
                    cashOutCashDrawer.getPostponedCashInOutCashInDate(), cashDrawer, cashOutCashDrawer.getPostponedCashInOutCashOutDate());
            if (cashInOut == null || !cashInOut.isCashDrawerCashOutPostponed()) {
                status.setError(true);
                status.setMessage(Selnoto.getResourceBundle().getString("ALREADY_CASHED_OUT"));
                return;
            }
            if (cashOutCashDrawer.getCashOutCountByCurrencyCode() == null || cashOutCashDrawer.getCashOutCountByCurrencyCode().isEmpty()) {
                ArrayList<String> codes = new ArrayList<String>();
                HashMap<String, Object> amounts = new HashMap<String, Object>();
                codes.add(cashInOut.getCurrencyCode());
                amounts.put(cashInOut.getCurrencyCode(), Long.toString(cashInOut.getCalculatedCashOutAmount()));
                for (String code : cashInOut.getForeignCurrencyCodes()) {
                    codes.add(code);
                    amounts.put(code, Long.toString(cashInOut.getCalculatedCashOutAmount(code)));
                }
                Application.generatePromptFor("promptForBreakDown", codes, status);
                Map map = ((MappableMap)status.getStatus()).getMap();
                map.put("calculatedCashOutAmount", amounts);
                // Only users who may see the drawer's figures get the count checked against them.
                map.put("verifyAmount", Boolean.valueOf(user.isGranted("CASH_OUT_CASH_DRAWER_VIEW")));
                map.put("mismatchAllowed", Boolean.TRUE);
                return;
            }
            // Keeps the postponed record's own cash-out date instead of the current time.
            cashOut(cashInOut, cashOutCashDrawer, terminal, forcedBy, cashInOut.getCashOutDate());
            if (!cashInOut.isCashDrawerCashOutPostponed()) {
                Safe safe = cashOutCashDrawer.getSafe() != null ? (Safe)getSafe(cashOutCashDrawer.getSafe().longValue()) : getCashDrawerCashOutSafe(new Status());
                if (safe != null) {
                    safe.handleCashDrawerCashOut(this, terminal, user, cashInOut);
                }
            }
            Manager.getStoreManager().fireEvent(cashInOut);
            Manager.getStoreManager().saveStoreLater(cashInOut);
        }
    }

    /**
     * Applies the counts of a CashOutCashDrawer: the main currency through cashOut, the others
     * through cashOutForeignCurrency.
     */
    protected void cashOut(CashInOut cashInOut, CashOutCashDrawer cashOutCashDrawer, Terminal terminal, User forcedBy, Date date) throws Exception {
        Map<String, Integer> counts = cashOutCashDrawer.getCashOutCountByCurrencyCode();
        Map<String, Long> amounts = cashOutCashDrawer.getCashOutAmountByCurrencyCode() == null ? new HashMap<String, Long>() : cashOutCashDrawer.getCashOutAmountByCurrencyCode();
        Map<String, TreeMap<Long, Integer>> breakDowns = cashOutCashDrawer.getCashOutBreakDownByCurrencyCode() == null ? new HashMap<String, TreeMap<Long, Integer>>() : cashOutCashDrawer.getCashOutBreakDownByCurrencyCode();
        // Foreign currencies go first, then the main one. A missing amount counts as 0, and a main
        // currency with no count is cashed out with count 0. counts must not be null; the callers
        // check that first.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (!entry.getKey().equals(cashInOut.getCurrencyCode())) {
                Long amount = amounts.get(entry.getKey());
                cashInOut.cashOutForeignCurrency(entry.getKey(), entry.getValue(), amount == null ? 0 : amount, breakDowns.get(entry.getKey()));
            }
        }
        Integer count = counts.get(cashInOut.getCurrencyCode());
        Long amount = amounts.get(cashInOut.getCurrencyCode());
        cashInOut.cashOut(count == null ? 0 : count, amount == null ? 0 : amount, terminal, forcedBy, breakDowns.get(cashInOut.getCurrencyCode()), date);
    }

    protected boolean isLastCashDrawer(com.selnoto.CashDrawer cashDrawer) {
        for (Enumeration e = getCashDrawers(); e.hasMoreElements();) {
            com.selnoto.CashDrawer other = (com.selnoto.CashDrawer)e.nextElement();
            // True when no other drawer is cashed in, whether or not this one is.
            if (other != cashDrawer && isCashedIn(other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cashes out a user's sales, gratuities and tips; what is due to or from the user goes through
     * the drawer (petty cash) or the safe chosen in the request.
     */
    public void cashOutUser(UIRequestEventMessage message, Terminal terminal, OrderManager orderManager, User operator, Status status) throws Exception {
        ResourceBundle rb = Selnoto.getResourceBundle();
        com.selnoto.touchscreen.ui.CashOutUser cashOutUser = (com.selnoto.touchscreen.ui.CashOutUser)message.getMappable();
        User user = getUser(cashOutUser.getUser());
        if (user == null) {
            status.setError(true);
            status.setMessage("Invalid request.");
            return;
        }
        synchronized (cashInOutLock) {
            // A user still cashed in on a tip pool is cashed out with the pool, not alone.
            if (isCashedInTipPool(user)) {
                status.setError(true);
                status.setMessage(rb.getString("ALREADY_PART_OF_TIP_POOL_X", new String[] {getTipPoolName(user)}));
                return;
            }
            // A new record built for this cash-out. It is added to the store only once every
            // prompt is answered, so an early return leaves nothing behind.
            CashInOut cashInOut = new CashInOut(this, user, getBatchId());
            cashInOut.preCashOut(orderManager, null);
            if (!cashOutUser.isIgnoreUnadjustedTips() && cashInOut.hasUnadjustedTips(orderManager)) {
                cashInOut.undoPreCashOut();
                Application.generatePromptFor("promptYesNo", "ignoreUnadjustedTips", status);
                status.setMessage(rb.getString("CASH_OUT_UNADJUSTED_TIPS_FOR_USER_X_CONFIRM", new String[] {user.getName()}));
                return;
            }
            CashDrawer cashDrawer = cashOutUser.getCashDrawer() == null ? null : (CashDrawer)getCashDrawer(cashOutUser.getCashDrawer().longValue());
            Safe safe = cashOutUser.getSafe() == null ? null : (Safe)getSafe(cashOutUser.getSafe().longValue());
            // With CASH_OUT_USER_AUTO_PETTY_CASH what is due goes through a drawer cashed in here
            // (asked for when there are several).
            if (cashDrawer == null && safe == null && Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"))) {
                Vector<com.selnoto.CashDrawer> cashDrawers = getCashedInCashDrawers(terminal);
                // A single cashed-in drawer on the terminal is used without asking; none is an
                // error; several are written out for the user to choose from.
                if (cashDrawers.size() == 1) {
                    cashDrawer = (CashDrawer)cashDrawers.firstElement();
                } else {
                    cashInOut.undoPreCashOut();
                    if (cashDrawers.isEmpty()) {
                        status.setError(true);
                        status.setMessage(rb.getString("CASH_OUT_USER_AUTO_PETTY_CASH_NO_CASH_DRAWER"));
                    } else {
                        ArrayList<Map> drawers = new ArrayList<Map>();
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
                        for (com.selnoto.CashDrawer drawer : cashDrawers) {
                            drawers.add(drawer.write(factory, false));
                        }
                        Application.generatePromptFor("promptForCashDrawer", drawers, status);
                    }
                    return;
                }
            }
            // The operator is recorded as forcing the cash-out only when cashing out someone else.
            cashInOut.cashOut(0, 0, terminal, operator == user ? null : operator, cashOutUser.getCashBreakDown());
            // Added before the drawer or safe handles it. If they refuse, remove drops it again
            // along with its payments.
            add(cashInOut);
            if (cashDrawer != null) {
                if (!cashDrawer.handleUserCashOut(message, this, terminal, operator, cashInOut, status)) {
                    remove(cashInOut);
                    return;
                }
            } else if (safe != null) {
                safe.handleUserCashOut(this, terminal, operator, cashInOut, cashOutUser.getCashBreakDown(), status);
                if (status.isError()) {
                    remove(cashInOut);
                    return;
                }
            }
            Manager.getStoreManager().fireEvent(cashInOut);
            Manager.getStoreManager().saveStoreLater(cashInOut);
            cashInOut.print(orderManager, false, new Status(), Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
        }
    }

    protected String getTipPoolName(User user) {
        for (com.selnoto.CashInOut cashInOut : getTipPoolCashInOut(user)) {
            // An empty string when the user has no open tip pool record.
            if (cashInOut.getCashOutDate() == null) {
                return cashInOut.getTipPoolName();
            }
        }
        return "";
    }

    /**
     * Drops a cash in/out that could not be completed.
     */
    protected void remove(com.selnoto.CashInOut cashInOut) {
        synchronized (cashInOutLock) {
            // Payments are detached under the same lock, so no one sees the record gone but its
            // payments still held.
            cashInOuts.removeElement(cashInOut);
            cashInOut.removeAllPayments();
        }
    }

    /**
     * Cashes out every member of a tip pool: time based pools need everyone clocked out
     * (promptForAttendance); the cash tips are asked for (promptForCashTipTotal) and paid out of a
     * drawer or safe (promptForCashDrawer, promptForSafe, promptForBreakDown).
     */
    public void cashOutTipPool(UIRequestEventMessage message, CashOutTipPool cashOutTipPool, String tipPoolRemoteId, User user, Terminal terminal,
            boolean print, Status status) throws Exception {
        ResourceBundle rb = Selnoto.getResourceBundle();
        OrderManager orderManager = Manager.getOrderManager();
        synchronized (cashInOutLock) {
            // Only members still cashed in; none means the pool was already cashed out.
            Vector<com.selnoto.CashInOut> members = getCashedInTipPoolCashInOut(tipPoolRemoteId);
            if (members.isEmpty()) {
                status.setError(true);
                status.setMessage(rb.getString("TIP_POOL_ALREADY_CASHED_OUT"));
                return;
            }
            // The first member decides whether the whole pool is time based.
            boolean timeBased = members.firstElement().isTipPoolTimeBased();
            if (timeBased) {
                for (com.selnoto.CashInOut member : members) {
                    if (isClockedIn((User)member.getUser())) {
                        Application.generatePromptFor("promptForAttendance", tipPoolRemoteId, status);
                        return;
                    }
                }
            }
            // Without ALLOW_CASH_TIP the cash tip total must be given; with it, a missing total
            // counts as 0.
            if (cashOutTipPool.getCashTipTotal() == null && !Boolean.parseBoolean(getParam("ALLOW_CASH_TIP"))) {
                Application.generatePromptFor("promptForCashTipTotal", tipPoolRemoteId, status);
                status.setMessage(rb.getString("TIP_POOL") + ": " + members.firstElement().getTipPoolName());
                return;
            }
            long cashTipTotal = cashOutTipPool.getCashTipTotal() == null ? 0 : cashOutTipPool.getCashTipTotal();
            CashDrawer cashDrawer = cashOutTipPool.getCashDrawer() == null ? null : (CashDrawer)getCashDrawer(cashOutTipPool.getCashDrawer().longValue());
            Safe safe = cashOutTipPool.getSafe() == null ? null : (Safe)getSafe(cashOutTipPool.getSafe().longValue());
            // The tips are paid out of a drawer cashed in here (asked for when there are several),
            // else out of a safe (asked for).
            if (cashDrawer == null && safe == null) {
                Vector<com.selnoto.CashDrawer> cashDrawers = getCashedInCashDrawers(terminal);
                if (cashDrawers.size() == 1) {
                    cashDrawer = (CashDrawer)cashDrawers.firstElement();
                } else if (cashDrawers.size() > 1) {
                    ArrayList<Map> drawers = new ArrayList<Map>();
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
                    for (com.selnoto.CashDrawer drawer : cashDrawers) {
                        drawers.add(drawer.write(factory, false));
                    }
                    Application.generatePromptFor("promptForCashDrawer", drawers, status);
                    return;
                } else if (!safes.isEmpty()) {
                    Application.generatePromptFor("promptForSafe", new ArrayList<Object>(safes.values()), status);
                    return;
                }
            }
            // A safe that counts by denomination needs the breakdown of the cash tips first.
            if (safe != null && safe.useBreakDown() && cashOutTipPool.getCashTipTotalBreakDown() == null) {
                Application.generatePromptFor("promptForBreakDown", getCurrencyCode(), status);
                return;
            }
            Date now = new Date();
            for (com.selnoto.CashInOut member : members) {
                CashInOut cashInOut = (CashInOut)member;
                // The pool shares the sum of its members' cash tip totals: the first member holds it.
                cashInOut.preCashOut(orderManager, null, member == members.firstElement() ? cashTipTotal : 0, true);
                // Time-based pools are only marked here. The second loop runs after every member
                // is marked, so reCashOutTimeBasedTipPool works on a fully marked pool.
                if (timeBased) {
                    cashInOut.markCashOutTimeBasedTipPool(terminal, user, now);
                } else {
                    cashInOut.cashOut(0, 0, terminal, user, null, now);
                }
            }
            for (com.selnoto.CashInOut member : members) {
                if (timeBased) {
                    ((CashInOut)member).reCashOutTimeBasedTipPool(orderManager, cashTipTotal);
                }
                Manager.getStoreManager().fireEvent((CashInOut)member);
                Manager.getStoreManager().saveStoreLater(member);
            }
            if (cashDrawer != null) {
                // One petty cash entry per currency due, named after the pool and added to the
                // chosen drawer.
                TreeMap<String, Long> due = getTipPoolCashDueTotal(tipPoolRemoteId, Boolean.parseBoolean(getParam("PAY_OUT_NON_CASH_TIPS")), Boolean.parseBoolean(getParam("PAY_OUT_DELIVERY_CHARGES")));
                for (Map.Entry<String, Long> entry : due.entrySet()) {
                    addPettyCash(cashDrawer, user, terminal, entry.getValue(), members.firstElement().getTipPoolName(), rb.getString("TIP_POOL"), false, entry.getKey());
                }
                cashDrawer.openDrawer(terminal);
            } else if (safe != null) {
                safe.handleTipPoolCashOut(this, terminal, user, tipPoolRemoteId, cashOutTipPool.getCashTipTotalBreakDown(), status);
            }
            if (print) {
                for (com.selnoto.CashInOut member : members) {
                    ((CashInOut)member).print(orderManager, false, new Status(), Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                }
            }
        }
    }

    // Menu helpers used when menus, sections and combo groups change

    /**
     * Completes combo groups: main items referred to by id are resolved now that every item is
     * loaded.
     */
    public void completeComboGroups() {
        // Each combo group resolves its items against this store.
        for (Enumeration e = getComboGroups(); e.hasMoreElements();) {
            ((com.selnoto.ComboGroup)e.nextElement()).completeItems(this);
        }
    }

    public void completeComboItems() {
        for (Enumeration e = getItems(); e.hasMoreElements();) {
            Object item = e.nextElement();
            // Only combo items need this step; other items are skipped.
            if (item instanceof com.selnoto.ComboItem) {
                ((com.selnoto.ComboItem)item).completeItems(this);
            }
        }
    }

    /**
     * Takes the default sides off a main item that is being deleted (the sides stay on their
     * menus).
     */
    public static void removeDefaultSides(com.selnoto.MainItem mainItem) {
        // Iterates over a list copy, because removing sides changes the enumeration's source.
        for (Object side : Collections.list(mainItem.getDefaultSides())) {
            mainItem.remove((com.selnoto.SideItem)side);
        }
    }

    /**
     * Drops the tax amounts of an item that is being deleted, so it no longer holds its taxes.
     */
    public static void removeTaxes(com.selnoto.Item item) {
        item.removeAllTaxAmounts();
        item.removeAllAdditionTaxAmounts();
        item.removeAllTaxAmountsCredit();
        item.removeAllAdditionTaxAmountsCredit();
    }

    /**
     * Deletes the items of a section that is being deleted, with their recipes, as Section.read
     * does for the items it drops.
     */
    public static void removeItems(Section section) {
        // Each item is unlinked from the section before it is deleted.
        for (Object o : Collections.list(section.getItems())) {
            com.selnoto.Item item = (com.selnoto.Item)o;
            section.remove(item);
            deleteItem(item);
        }
    }

    /**
     * Deletes the main items of a combo group that is being deleted, as ComboGroup.read does for
     * the items it drops.
     */
    public static void removeItems(ComboGroup comboGroup) {
        for (Object o : Collections.list(comboGroup.getComboGroupMainItems())) {
            com.selnoto.MainItem mainItem = ((com.selnoto.ComboGroup.ComboGroupMainItem)o).getMainItem();
            // Entries without a main item are left in place.
            if (mainItem != null) {
                comboGroup.remove(mainItem);
                deleteItem(mainItem);
            }
        }
    }

    /**
     * Deletes the sub-sections of a section that is being deleted, with their items.
     */
    public static void removeSections(Section section) {
        // Recurses into each deletable child: its items, then its own sub-sections, then the child
        // itself. Children that cannot be deleted are only unlinked. Delete failures are logged,
        // and the loop goes on.
        for (com.selnoto.Section child : new ArrayList<com.selnoto.Section>(toList(section.getSections()))) {
            section.remove(child);
            if (child.getSerializer(Factory.getInstance()).isDeletable()) {
                removeItems((Section)child);
                removeSections((Section)child);
                try {
                    child.getSerializer(Factory.getInstance()).delete();
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }

    protected static void deleteItem(com.selnoto.Item item) {
        if (item.getSerializer(Factory.getInstance()).isDeletable()) {
            // The recipe is taken before anything changes, and sides and taxes are cleared before
            // the delete. If the item delete throws, the recipe is not deleted.
            com.selnoto.Recipe recipe = item.getRecipe();
            if (item instanceof com.selnoto.MainItem) {
                removeDefaultSides((com.selnoto.MainItem)item);
            }
            removeTaxes(item);
            try {
                item.getSerializer(Factory.getInstance()).delete();
                if (recipe != null) {
                    recipe.getSerializer(Factory.getInstance()).delete();
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    // Snapshot

    /**
     * Writes the whole store, as the master serves it to the other stations, into one new
     * store_ file and drops the older ones.
     */
    public void saveStore() {
        synchronized (saveLock) {
            try {
                StoreRest.GetDataInput input = new StoreRest.GetDataInput();
                // A date before any update, so getData returns the whole store.
                input.setDateUpdated(new Date(-1));
                DataResponse data = com.selnoto.touchscreen.rest.internal.StoreRest.getData(this, input);
                // Listed before writing, so the new file is not among those deleted.
                String[] older = listStoreFiles();
                // Written under a temporary name and then renamed, so listStoreFiles never picks
                // up a half-written store_ file.
                String name = StoreManager.storePathPrefix + "snapshot.tmp";
                Storage.saveObject(data, name);
                Storage.renameFile(name, nextStoreFile(older));
                // Older files are deleted only after the full snapshot is in place. An exception
                // before that keeps them all.
                for (String file : older) {
                    Storage.deleteObject(StoreManager.storePathPrefix + file);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Appends one object of the store to the snapshot.
     */
    public void saveStore(Mappable mappable) {
        saveStore(mappable, true);
    }

    /**
     * Appends one object of the store to the snapshot; with compact, the snapshot files are merged
     * when there are many.
     */
    public void saveStore(Mappable mappable, boolean compact) {
        if (mappable != null) {
            // The file carries the store's current sync date and the time of writing.
            DataResponse data = new DataResponse();
            ArrayList<Map> list = new ArrayList<Map>();
            list.add(mappable.write(new MappingFactoryAdapter(this, this, this), false));
            data.setData(list);
            data.setDateUpdated(getStoreDateUpdated());
            data.setCurrentTime(new Date());
            saveStore(data, compact);
        }
    }

    /**
     * Appends the data to the snapshot as the next store_ file; with compact, the snapshot files
     * are merged into one when there are more than MAX_STORE_FILES.
     */
    public void saveStore(DataResponse data, boolean compact) {
        int count;
        // The same temporary-name-and-rename scheme as saveStore(), under the same lock.
        synchronized (saveLock) {
            try {
                String[] older = listStoreFiles();
                String name = StoreManager.storePathPrefix + "snapshot.tmp";
                Storage.saveObject(data, name);
                Storage.renameFile(name, nextStoreFile(older));
                // count includes the file just written; for example, 100 older files make 101,
                // which is over MAX_STORE_FILES and triggers a full rewrite.
                count = older.length + 1;
            } catch (Exception e) {
                Log.e(e);
                return;
            }
        }
        // Compaction runs after saveLock is released, and saveStore() takes it again. A failed
        // append has already returned before reaching this.
        if (compact && count > MAX_STORE_FILES) {
            saveStore();
        }
    }

    /**
     * The store_ files, in the order they are read back.
     */
    protected static String[] listStoreFiles() throws java.io.IOException {
        TreeSet<String> files = new TreeSet<String>();
        // The TreeSet sorts names as strings, which matches numeric order because nextStoreFile
        // pads to ten digits. A null listing gives no files.
        String[] list = FileSystemStorage.getInstance().listFiles(Storage.getPath(StoreManager.storePathPrefix));
        if (list != null) {
            for (String file : list) {
                if (file.startsWith(STORE_FILE_PREFIX)) {
                    files.add(file);
                }
            }
        }
        return files.toArray(new String[files.size()]);
    }

    /**
     * The name after the last one: numbers of ten digits, so the name order is the write order.
     */
    protected static String nextStoreFile(String[] files) {
        long last = 0;
        for (String file : files) {
            try {
                // Names whose suffix is not a number are skipped. For example, store_0000000007
                // and store_0000000012 give store_0000000013, and no files give store_0000000001.
                last = Math.max(last, Long.parseLong(file.substring(STORE_FILE_PREFIX.length())));
            } catch (NumberFormatException ignore) {
            }
        }
        String number = Long.toString(last + 1);
        // Padded to ten digits; a number that is already longer stays as it is.
        while (number.length() < 10) {
            number = "0" + number;
        }
        return STORE_FILE_PREFIX + number;
    }

    protected static <T> List<T> toList(Iterable<T> iterable) {
        // Copies any Iterable into a new list, so callers can iterate it while removing from the
        // source.
        List<T> list = new ArrayList<T>();
        for (T t : iterable) {
            list.add(t);
        }
        return list;
    }
}
