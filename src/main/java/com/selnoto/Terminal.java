/*
 * Models a terminal record that round-trips through a MappingFactory map: read merges an incoming
 * map into the existing object and write produces one, with Area, PaymentTerminal, user and cash
 * drawer references stored as ids. It holds device and printer details, string parameters, an
 * ordered list of cash drawers with a URL each, and queues of pending setups and downloads. Each
 * referenced Area, displayed Area, PaymentTerminal and CashDrawer gets this terminal registered as
 * a delete veto listener, so deleting throws a DeleteVetoException while the object is still in
 * use. Setup access synchronizes on pendingSetups, download access on pendingDownloads, and most
 * cash drawer methods on the terminal itself.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.PropertyChangeEvent;
import com.selnoto.ordyximpl.PropertyChangeListener;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Most setters compare the old and new value and set the inherited updated flag only when
 * something really changed, so a read of unchanged data leaves the flag as it was; the exceptions
 * are noted on the setters concerned.
 */
public class Terminal extends SerializableAdapter implements DeleteVetoListener, Params {

    /**
     * Backs every Params method below; the terminal only wraps it, adding updates to the updated
     * flag.
     */
    protected ParamsAdapter params = new ParamsAdapter(); 
    
    /**
     * Starts at construction time, so the refresh counters below measure their first gap from when
     * the object was created.
     */
    protected Date dateLastRefresh = new Date();
    protected Area area = null;
    protected Area areaDisplayed = null;
    protected PaymentTerminal paymentTerminal = null;
    
    protected boolean retrieveLog = false;

    protected boolean retrieveAllLogs = false;

    protected String command = null;

    /**
     * Guarded by synchronizing on this vector itself rather than on the terminal, so setup access
     * does not contend with the synchronized cash drawer methods.
     */
    protected final Vector<Setup> pendingSetups = new Vector<Setup>();

    /**
     * Collects setups taken out of pendingSetups; add takes a setup back out of here when it is
     * queued again.
     */
    protected final Vector<Setup> removedSetups = new Vector<Setup>();

    protected String networkName = null;

    /**
     * Order matters: moveTo reorders it, write emits it in this order, and read rebuilds it to
     * match the incoming list.
     */
    protected final Vector<TerminalCashDrawer> cashDrawers = new Vector<TerminalCashDrawer>();

    /**
     * Kept below 1000 by setNumber so getNumberString can pad it to three digits.
     */
    protected short number = 1;

    protected User disabledByUser = null;

    protected Date disabledByUserOn = null;

    protected String make = null;

    protected String model = null;

    protected String serialNumber = null;

    protected String printerMake = null;

    protected String printerModel = null;

    protected String printerSerialNumber = null;

    protected String operatingSystem = null;

    protected String architecture = null;

    protected int cpus = 0;

    protected long ram = 0;

    protected String sdkVersion = null;

    protected String appVersion = null;

    protected String libVersion = null;

    protected String ip = null;

    /**
     * Counts refreshes that arrived within 65 seconds of the previous one; see setDateLastRefresh
     * and getConsecutiveRefreshes.
     */
    protected int consecutiveRefreshes = 0;

    /**
     * Guarded by synchronizing on this vector; entries are matched by Download.equals, which
     * compares name, type and lastModified.
     */
    protected final Vector<Download> pendingDownloads = new Vector<Download>();

    /**
     * Merges the map into this object instead of rebuilding it, so setters that skip unchanged
     * values leave the updated flag alone for data that did not change.
     */
    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);

        // References are resolved through the factory using the map's "@url", so the looked-up
        // User, Area or PaymentTerminal comes from the same source as this terminal.
        setDisabledByUser(m.get("disabledByUser") == null ? null : factory.get(User.class, factory.getLong(m, "disabledByUser"), factory.getString(m, "@url")));
        setDisabledByUserOn(m.get("disabledByUserOn") == null ? null : factory.getDate(m, "disabledByUserOn"));

        // setArea and setAreaDisplayed ignore null, so a map without these keys keeps the current
        // areas; setPaymentTerminal accepts null and clears the reference.
        setArea(m.get("area") == null ? null : factory.get(Area.class, factory.getLong(m, "area"), factory.getString(m, "@url")));
        setAreaDisplayed(m.get("areaDisplayed") == null ? null : factory.get(Area.class, factory.getLong(m, "areaDisplayed"), factory.getString(m, "@url")));
        setPaymentTerminal(m.get("paymentTerminal") == null ? null : factory.get(PaymentTerminal.class, factory.getLong(m, "paymentTerminal"), factory.getString(m, "@url")));
        
        setRetrieveLog(factory.getBoolean(m, "retrieveLog"));

        setRetrieveAllLogs(factory.getBoolean(m, "retrieveAllLogs"));

        setCommand((String)m.get("command"));

        setNetworkName((String)m.get("networkName"));

        setNumber(factory.getShort(m, "number"));
        // These setters ignore null, so if the factory returns null for a key the current value is
        // kept.
        setOperatingSystem(factory.getString(m, "operatingSystem"));
        setArchitecture(factory.getString(m, "architecture"));
        setCpus(factory.getInteger(m, "cpus"));
        setRam(factory.getLong(m, "ram"));
        setSdkVersion(factory.getString(m, "sdkVersion"));
        setAppVersion(factory.getString(m, "appVersion"));
        setLibVersion(factory.getString(m, "libVersion"));
        setIp(factory.getString(m, "ip"));

        // A missing "params" entry becomes an empty map, which makes the loops below remove every
        // existing parameter.
        Map<String, String> params = m.get("params") == null ? new HashMap<String, String>() : (Map<String, String>) m.get("params");
        ArrayList<String> toRemove = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            addParam(entry.getKey(), entry.getValue());
        }
        // Keys to drop are collected first and removed in a separate loop, so removal never
        // happens while the key set is being iterated.
        for (String key : getParamKeySet()) {
            if (!params.containsKey(key)) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            removeParam(key);
        }

        // Each incoming entry goes through add(TerminalCashDrawer), which drops any existing entry
        // for the same drawer and appends the new one; the final order follows the incoming list,
        // e.g. current [A, B] and incoming [B, A] gives [A, B] then [B, A].
        if(m.get("cashDrawers") != null) {
            ArrayList<Long> ids = new ArrayList<Long>();
            List s = (List)m.get("cashDrawers");
            for(Object o : s){
                Map l = (Map)o;
                TerminalCashDrawer mi = new TerminalCashDrawer();
                // Copies the parent's "@url" into each nested map so TerminalCashDrawer.read
                // resolves its CashDrawer from the same source.
                factory.put(l, "@url", factory.getString(m, "@url"));
                mi.read(factory, l);
                add(mi);
                ids.add(mi.getCashDrawer().getId());
            }

            // Drawers whose id was not in the incoming list are collected first and removed
            // afterwards, because remove changes cashDrawers and this loop iterates over it.
            ArrayList<CashDrawer> toRemoveList = new ArrayList<CashDrawer>();
            for(TerminalCashDrawer mi : cashDrawers){
                if(!ids.contains(mi.getCashDrawer().getId())){
                    toRemoveList.add(mi.getCashDrawer());
                }
            }

            for(CashDrawer mi : toRemoveList){
                remove(mi);
            }
        } else {
            // No "cashDrawers" key means the terminal has none, so every drawer is detached and
            // its veto listener removed.
            removeAllCashDrawers();
        }
    }

    /**
     * Null references are left out of the map instead of being written as null, and referenced
     * objects are written as ids only.
     */
    public Map write(MappingFactory factory, boolean recurse) {
        Map m = super.write(factory, recurse);
        if(getDisabledByUser() != null) {
            factory.put(m, "disabledByUser", getDisabledByUser().getId());
        }
        if(getDisabledByUserOn() != null) {
            factory.put(m, "disabledByUserOn", getDisabledByUserOn());
        }
        if(getArea() != null) {
            factory.put(m, "area", getArea().getId());
        }
        if(getAreaDisplayed() != null) {
            factory.put(m, "areaDisplayed", getAreaDisplayed().getId());
        }
        if(getPaymentTerminal() != null) {
            factory.put(m, "paymentTerminal", getPaymentTerminal().getId());
        }
        factory.put(m, "retrieveLog", getRetrieveLog());
        factory.put(m, "retrieveAllLogs", getRetrieveAllLogs());
        factory.put(m, "command", getCommand());
        factory.put(m, "networkName", getNetworkName());
        factory.put(m, "number", getNumber());
        factory.put(m, "make", getMake());
        factory.put(m, "model", getModel());
        factory.put(m, "serialNumber", getSerialNumber());
        factory.put(m, "printerMake", getPrinterMake());
        factory.put(m, "printerModel", getPrinterModel());
        factory.put(m, "printerSerialNumber", getPrinterSerialNumber());
        factory.put(m, "operatingSystem", getOperatingSystem());
        factory.put(m, "architecture", getArchitecture());
        factory.put(m, "cpus", getCpus());
        factory.put(m, "ram", getRam());
        factory.put(m, "sdkVersion", getSdkVersion());
        factory.put(m, "appVersion", getAppVersion());
        factory.put(m, "libVersion", getLibVersion());
        factory.put(m, "ip", getIp());
        // Writes a copy of the parameters and omits the key altogether when there are none.
        if (getParamCount() > 0) {
            m.put("params", new HashMap<String, String>(getParams()));
        }
        // Holds the pendingSetups lock so no setup can be added or removed while the list is being
        // written.
        synchronized(pendingSetups) {
            if(!pendingSetups.isEmpty()) {
                ArrayList list = new ArrayList();
                m.put("pendingSetups", list);
                Enumeration e = pendingSetups.elements();
                while(e.hasMoreElements()) {
                    Setup o = (Setup)e.nextElement();
                    list.add(o.write(factory, recurse));
                }
            }
        }
        if (!cashDrawers.isEmpty()) {
            ArrayList list = new ArrayList();
            m.put("cashDrawers", list);
            Enumeration e = cashDrawers.elements();
            while(e.hasMoreElements()) {
                TerminalCashDrawer o = (TerminalCashDrawer)e.nextElement();
                list.add(o.write(factory, recurse));
            }
        }
        return m;
    }

    /**
     * Missing or non-"true" values give false because Boolean.parseBoolean returns false for null.
     */
    public boolean isHandheld(){
        return Boolean.parseBoolean(getParam("TS_HANDHELD"));
    }

    public boolean isKiosk(){
        return Boolean.parseBoolean(getParam("TS_KIOSK"));
    }

    /**
     * Counts a refresh as consecutive when it is later than the previous one by at most 65000 ms:
     * previous at 0 ms and new at 60000 ms increments the counter, new at 70000 ms resets it to 0,
     * an equal or earlier time also resets it, and null resets it and stores null.
     */
    public void setDateLastRefresh(Date dateLastRefresh){
        if (dateLastRefresh != null && this.dateLastRefresh != null && dateLastRefresh.getTime() > this.dateLastRefresh.getTime() && dateLastRefresh.getTime() - this.dateLastRefresh.getTime() <= 65000) {
            consecutiveRefreshes++;
        } else {
            consecutiveRefreshes = 0;
        }
        this.dateLastRefresh = dateLastRefresh;
    }

    /**
     * Ignores null and duplicates by equals; queuing a setup also takes it out of removedSetups so
     * it is not both pending and removed.
     */
    public void add(Setup setup){
        synchronized(pendingSetups) {
            if(setup != null && !pendingSetups.contains(setup)) {
                pendingSetups.addElement(setup);
                removedSetups.remove(setup);
                updated = true;
            }
        }
    }

    /**
     * Convenience form that queues a setup without a store-closed check and with an empty current
     * version.
     */
    public void add(String name, String jarFilename, Date installDate, boolean restart){
        add(new Setup(name, jarFilename, installDate, restart, false, ""));
    }

    public void add(String name, String jarFilename, Date installDate, boolean restart, boolean checkStoreClosed, String currentVersion){
        add(new Setup(name, jarFilename, installDate, restart, checkStoreClosed, currentVersion));
    }

    /**
     * Only a setup that was actually pending moves to removedSetups and sets updated; removing an
     * unknown setup does nothing.
     */
    public void remove(Setup setup){
        synchronized(pendingSetups) {
            if(pendingSetups.remove(setup)) {
                removedSetups.addElement(setup);
                updated = true;
            }
        }
    }

    /**
     * Returns the first pending setup whose name equals the argument, or null when none matches.
     */
    public Setup getSetup(String name){
        synchronized(pendingSetups) {
            Iterator<Setup> iterator = pendingSetups.iterator();
            while(iterator.hasNext()) {
                Setup setup = iterator.next();
                if(setup.getName().equals(name)) {
                    return setup;
                }
            }
            return null;
        }
    }

    /**
     * True as soon as one pending setup has reached READY_FOR_INSTALL and asks for a restart;
     * setups still downloading or waiting on the store-closed check do not count.
     */
    public boolean isPendingSetupRestart(){
        synchronized(pendingSetups) {
            for(Setup setup : pendingSetups) {
                int downloadStatus = setup.getDownloadStatus();
                if(downloadStatus == Setup.READY_FOR_INSTALL && setup.getRestart() == true) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ignores null and any download equal to one already queued, i.e. the same name, type and
     * lastModified.
     */
    public void add(Download download){
        synchronized(pendingDownloads) {
            if(download != null && !pendingDownloads.contains(download)) {
                pendingDownloads.addElement(download);
            }
        }
    }

    public void add(String name, String destinationFilename, int type, long lastModified){
        add(new Download(name, destinationFilename, type, lastModified));
    }

    public void remove(Download download){
        synchronized(pendingDownloads) {
            pendingDownloads.remove(download);
        }
    }

    /**
     * Matches on the same three fields as Download.equals, so it finds exactly the entry that add
     * would treat as a duplicate.
     */
    public Download getDownload(String name, int type, long lastModified){
        synchronized(pendingDownloads) {
            Iterator<Download> iterator = pendingDownloads.iterator();
            while(iterator.hasNext()) {
                Download download = iterator.next();
                if(download.getName().equals(name) && download.getType() == type && download.getLastModified() == lastModified) {
                    return download;
                }
            }
            return null;
        }
    }

    public Date getDateLastRefresh(){
        return dateLastRefresh;
    }

    /**
     * A null argument is ignored, so the area cannot be cleared here; release clears it. On a
     * change the veto listener moves from the old area to the new one so only the current area is
     * protected from deletion.
     */
    public void setArea(Area area){
        if(area != null) {
            if(this.area == null || !this.area.equals(area)) {
                if(this.area != null) {
                    this.area.getSerializer().removeDeleteVetoListener(this);
                }
                area.getSerializer().addDeleteVetoListener(this);
                this.area = area;
                updated = true;
            }
        }
    }

    public Area getArea(){
        return area;
    }

    /**
     * Follows the same rules as setArea: null is ignored and the veto listener moves from the old
     * displayed area to the new one.
     */
    public void setAreaDisplayed(Area areaDisplayed){
        if(areaDisplayed != null) {
            if(this.areaDisplayed == null || !this.areaDisplayed.equals(areaDisplayed)) {
                if(this.areaDisplayed != null) {
                    this.areaDisplayed.getSerializer().removeDeleteVetoListener(this);
                }
                areaDisplayed.getSerializer().addDeleteVetoListener(this);
                this.areaDisplayed = areaDisplayed;
                updated = true;
            }
        }
    }

    public Area getAreaDisplayed(){
        return areaDisplayed;
    }

    /**
     * Unlike setArea, null is accepted: the three-part condition fires on null to value, value to
     * null, or a different value, and the veto listener is moved or dropped to match.
     */
    public void setPaymentTerminal(PaymentTerminal paymentTerminal){
        if((this.paymentTerminal == null && paymentTerminal != null) || (this.paymentTerminal != null && paymentTerminal == null) || (this.paymentTerminal != null && paymentTerminal != null && !this.paymentTerminal.equals(paymentTerminal))) {
            if(this.paymentTerminal != null) {
                this.paymentTerminal.getSerializer().removeDeleteVetoListener(this);
            }
            if(paymentTerminal != null) {
                paymentTerminal.getSerializer().addDeleteVetoListener(this);
            }
            this.paymentTerminal = paymentTerminal;
            updated = true;
        }
    }

    public PaymentTerminal getPaymentTerminal(){
        return paymentTerminal;
    }

    public short getNumber(){
        return number;
    }

    /**
     * Pads to three digits with leading zeros, e.g. number 7 gives "007" and 42 gives "042".
     */
    public String getNumberString(){
        return Formatter.lpad(Short.valueOf(number).toString(), '0', 3);
    }

    /**
     * Values of 1000 or more are ignored and leave the number unchanged.
     */
    public void setNumber(short number){
        if(this.number != number && number < 1000) {
            this.number = number;
            updated = true;
        }
    }

    /**
     * Null is ignored, so the network name can only be replaced, never cleared, through this
     * setter.
     */
    public void setNetworkName(String networkName){
        if(networkName != null) {
            if(this.networkName == null || !this.networkName.equals(networkName)) {
                this.networkName = networkName;
                updated = true;
            }
        }
    }

    public String getNetworkName(){
        return networkName;
    }

    /**
     * Sets updated even when the value is unchanged, unlike most setters here.
     */
    public void setDisabledByUser(User disabledByUser){
        this.disabledByUser = disabledByUser;
        updated = true;
    }

    public User getDisabledByUser(){
        return disabledByUser;
    }

    /**
     * Either a disabling user or a disabling date is enough; read sets both fields, and the map
     * may supply only one of them.
     */
    public boolean isDisabledByUser(){
        return disabledByUser != null || disabledByUserOn != null;
    }

    public boolean isDisabledByAdministrator(){
        return super.isDisabled();
    }

    /**
     * Combines the inherited disabled state, which isDisabledByAdministrator reports alone, with
     * the user disable.
     */
    public boolean isDisabled(){
        return super.isDisabled() || isDisabledByUser();
    }

    public void setDisabledByUserOn(Date disabledByUserOn){
        this.disabledByUserOn = disabledByUserOn;
        updated = true;
    }

    /**
     * Stored as the TERMINAL_CANCELLED parameter, so it travels with the params in read and write;
     * clearing removes the key rather than storing "false".
     */
    public void setCancelled(boolean cancelled) {
        if (cancelled) {
            addParam("TERMINAL_CANCELLED", "true");
        } else {
            removeParam("TERMINAL_CANCELLED");
        }
    }

    public boolean isCancelled() {
        return Boolean.parseBoolean(params.getParam("TERMINAL_CANCELLED"));
    }

    public Date getDisabledByUserOn(){
        return disabledByUserOn;
    }

    public String getMake(){
        return make;
    }

    public void setMake(String make){
        // The condition fires on null to value, value to null, or two different values, so null is
        // accepted and clears the field; the same pattern is used by the other device and printer
        // setters.
        if(this.make == null && make != null || this.make != null && make == null || this.make != null && make != null && !this.make.equals(make)) {
            this.make = make;
            updated = true;
        }
    }

    public String getModel(){
        return model;
    }

    public void setModel(String model){
        if(this.model == null && model != null || this.model != null && model == null || this.model != null && model != null && !this.model.equals(model)) {
            this.model = model;
            updated = true;
        }
    }

    public String getSerialNumber(){
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber){
        if(this.serialNumber == null && serialNumber != null || this.serialNumber != null && serialNumber == null || this.serialNumber != null && serialNumber != null && !this.serialNumber.equals(serialNumber)) {
            this.serialNumber = serialNumber;
            updated = true;
        }
    }

    public String getPrinterMake(){
        return printerMake;
    }

    public void setPrinterMake(String printerMake){
        if(this.printerMake == null && printerMake != null || this.printerMake != null && printerMake == null || this.printerMake != null && printerMake != null && !this.printerMake.equals(printerMake)) {
            this.printerMake = printerMake;
            updated = true;
        }
    }

    public String getPrinterModel(){
        return printerModel;
    }

    public void setPrinterModel(String printerModel){
        if(this.printerModel == null && printerModel != null || this.printerModel != null && printerModel == null || this.printerModel != null && printerModel != null && !this.printerModel.equals(printerModel)) {
            this.printerModel = printerModel;
            updated = true;
        }
    }

    public String getPrinterSerialNumber(){
        return printerSerialNumber;
    }

    public void setPrinterSerialNumber(String printerSerialNumber){
        if (this.printerSerialNumber == null && printerSerialNumber != null ||
            this.printerSerialNumber != null && printerSerialNumber == null ||
            this.printerSerialNumber != null && printerSerialNumber != null &&
            !this.printerSerialNumber.equals(printerSerialNumber)) {
            this.printerSerialNumber = printerSerialNumber;
            updated = true;
        }
    }

    public boolean getRetrieveLog(){
        return retrieveLog;
    }

    /**
     * The log and command setters assign without checking for change and without setting updated.
     */
    public void setRetrieveLog(boolean retrieveLog){
        this.retrieveLog = retrieveLog;
    }

    public boolean getRetrieveAllLogs(){
        return retrieveAllLogs;
    }

    public String getCommand(){
        return command;
    }

    public void setCommand(String command){
        this.command = command;
    }

    public void setRetrieveAllLogs(boolean retrieveAllLogs){
        this.retrieveAllLogs = retrieveAllLogs;
    }

    /**
     * A kitchen display belongs to this terminal when its URL is all digits and parses to this
     * terminal's id, e.g. URL "42" matches id 42; empty, null or non-numeric URLs are skipped.
     */
    public boolean isKVD(Store store) {
        for(KitchenDisplay kd : store.getKitchenDisplays()) {
            if (kd.getURL() != null && !kd.getURL().isEmpty()) {
                if (StringUtils.isNumeric(kd.getURL())) {
                    if (getId() == Long.parseLong(kd.getURL())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same URL-to-id match as isKVD and returns the first matching display, or null.
     */
    public KitchenDisplay getKitchenDisplay(Store store){
        for(KitchenDisplay kd : store.getKitchenDisplays()) {
            if (kd.getURL() != null && !kd.getURL().isEmpty()) {
                if (StringUtils.isNumeric(kd.getURL())) {
                    if (getId() == Long.parseLong(kd.getURL())) {
                        return kd;
                    }
                }
            }
        }
        return null;
    }


    /**
     * One queued install, persisted through its own read and write; downloadStatus is 0 by default
     * and moves to the negative constants below or to other values delivered through
     * propertyChange.
     */
    public static class Setup extends SerializableAdapter implements PropertyChangeListener {

        /**
         * Negative so they stay apart from the default status of 0 and from other values delivered
         * as property changes.
         */
        public static final int CHECK_STORE_CLOSED_PENDING_INSTALL = -2;

        public static final int READY_FOR_INSTALL = -1;

        protected Date installDate = null;

        protected String jarFilename = null;

        protected boolean restart = false;

        protected boolean checkStoreClosed = false;

        protected String currentVersion = null;

        protected int downloadStatus = 0;

        public Setup() {
            super();
        }

        /**
         * name is the inherited field; downloadStatus keeps its default of 0 for a new setup.
         */
        public Setup(String name, String jarFilename, Date installDate, boolean restart, boolean checkStoreClosed, String currentVersion) {
            this.name = name;
            this.jarFilename = jarFilename;
            this.installDate = installDate;
            this.restart = restart;
            this.checkStoreClosed = checkStoreClosed;
            this.currentVersion = currentVersion;
        }

        public void read(MappingFactory factory, Map m) throws Exception {
            super.read(factory, m);
            installDate = factory.getDate(m, "installDate");
            jarFilename = factory.getString(m, "jarFilename");
            restart = factory.getBoolean(m, "restart");
            checkStoreClosed = factory.getBoolean(m, "checkStoreClosed");
            currentVersion = factory.getString(m, "currentVersion");
            downloadStatus = factory.getInteger(m, "downloadStatus");
        }

        public Map write(MappingFactory factory, boolean recurse) {
            Map m = super.write(factory, recurse);
            factory.put(m, "installDate", getInstallDate());
            factory.put(m, "jarFilename", getJarFilename());
            factory.put(m, "restart", getRestart());
            factory.put(m, "checkStoreClosed", isCheckStoreClosed());
            factory.put(m, "currentVersion", getCurrentVersion());
            factory.put(m, "downloadStatus", getDownloadStatus());
            return m;
        }

        /**
         * Both filename getters resolve to the inherited name because Setup does not override
         * getName.
         */
        public String getSourceFilename(){
            return getName();
        }

        public String getDestinationFilename(){
            return super.getName();
        }

        public Date getInstallDate(){
            return installDate;
        }

        public void setInstallDate(Date installDate){
            this.installDate = installDate;
        }

        /**
         * Synchronized because the status can change from another thread while
         * isPendingSetupRestart reads it.
         */
        public synchronized int getDownloadStatus(){
            return downloadStatus;
        }

        public synchronized void setDownloadStatus(int downloadStatus){
            this.downloadStatus = downloadStatus;
        }

        public String getJarFilename(){
            return jarFilename;
        }

        public boolean getRestart(){
            return restart;
        }

        public void setRestart(boolean restart){
            this.restart = restart;
        }

        public boolean isCheckStoreClosed(){
            return checkStoreClosed;
        }

        public void setCheckStoreClosed(boolean checkStoreClosed){
            this.checkStoreClosed = checkStoreClosed;
        }

        public String getCurrentVersion(){
            return currentVersion;
        }

        /**
         * Reacts only to events whose property name equals this setup's name; the new value must
         * be an Integer or the cast fails.
         */
        public void propertyChange(PropertyChangeEvent pce)  {
            if(pce.getPropertyName().equals(name)) {
                downloadStatus = ((Integer)pce.getNewValue()).intValue();
            }
        }

    }


    /**
     * Inner, non-static class, so each Download is created through a Terminal instance, as
     * add(String, String, int, long) does.
     */
    public class Download implements PropertyChangeListener {

        protected int downloadStatus = 0;

        protected String name;

        protected String destinationFilename;

        protected int type;

        protected long lastModified;

        public Download(String name, String destinationFilename, int type, long lastModified) {
            this.name = name;
            this.destinationFilename = destinationFilename;
            this.type = type;
            this.lastModified = lastModified;
        }

        public String getName(){
            return name;
        }

        public String getDestinationFilename(){
            return destinationFilename;
        }

        public int getType(){
            return type;
        }

        public long getLastModified(){
            return lastModified;
        }

        public synchronized int getDownloadStatus(){
            return downloadStatus;
        }

        public synchronized void setDownloadStatus(int downloadStatus){
            this.downloadStatus = downloadStatus;
        }

        /**
         * Same rule as Setup.propertyChange: only events named after this download update its
         * status, and the new value must be an Integer.
         */
        public void propertyChange(PropertyChangeEvent pce) {
            if(pce.getPropertyName().equals(name)) {
                downloadStatus = ((Integer)pce.getNewValue()).intValue();
            }
        }

        /**
         * Two downloads are equal when name, type and lastModified all match; destinationFilename
         * and status are ignored, which is what makes add skip duplicates.
         */
        public boolean equals(Object o) {
            if(this == o){
                return true;
            }
            if(o == null || !(o instanceof Download)) {
                return false;
            }
            return name.equals(((Download)o).getName()) &&
            type == ((Download)o).getType() &&
            lastModified == ((Download)o).getLastModified();
        }

    }

    @Override
    public void deleted(EventObject ev) {
        Object obj = ev.getSource();
        if(obj == this) {
            if(ev.getData() != null && ev.getData() instanceof Date) {
                disabled = (Date)ev.getData();
                dateUpdated = (Date)ev.getData();
            } else {
                dateCreated = dateUpdated = new Date();
                id = -1;
            }
            updated = false;
        }
    }

    @Override
    public void deleting(EventObject ev) throws DeleteVetoException {
        // Vetoes the deletion of an area, payment terminal or cash drawer still used by this
        // terminal; the message parameters are the object's name followed by the terminal's name.
        Object obj = ev.getSource();
        if(obj instanceof Area && ((area != null && area.equals(obj)) || (areaDisplayed != null && areaDisplayed.equals(obj)))) {
            String[] params = new String[] {
                ((Area)obj).getName(),
                getName()
            };            
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("TERMINAL_AREA_X_IS_PART_OF_TERMINAL_Y", params));
        } else if(obj instanceof PaymentTerminal && paymentTerminal.equals(obj)) {
            String[] params = new String[] {
                ((PaymentTerminal)obj).getName(),
                getName()
            };            
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("TERMINAL_PAYMENT_TERMINAL_X_IS_PART_OF_TERMINAL_Y", params));
        } else if(obj instanceof CashDrawer && contains((CashDrawer)obj)) {
            String[] params = new String[] {
                ((CashDrawer)obj).getName(),
                getName()
            };            
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("TERMINAL_CASH_DRAWER_X_IS_PART_OF_TERMINAL_Y", params));
        }
    }

    @Override
    public void release() {
        if(area != null) {
            area.getSerializer().removeDeleteVetoListener(this);
            area = null;
        }
        if(areaDisplayed != null) {
            areaDisplayed.getSerializer().removeDeleteVetoListener(this);
            areaDisplayed = null;
        }
        if(paymentTerminal != null) {
            paymentTerminal.getSerializer().removeDeleteVetoListener(this);
            paymentTerminal = null;
        }
        removeAllCashDrawers();
    }

    /**
     * Links one CashDrawer to this terminal together with a URL; inner, non-static, so instances
     * need an enclosing Terminal.
     */
    public class TerminalCashDrawer extends SerializableAdapter {
        
        protected CashDrawer cashDrawer = null;
        protected String url = null;

        public TerminalCashDrawer() {
            super();
        }
        
        public TerminalCashDrawer(CashDrawer cashDrawer, String url) {
            super();
            this.cashDrawer = cashDrawer;
            this.url = url;
        }

        public void read(MappingFactory factory, Map m) throws Exception {
            super.read(factory, m);
            cashDrawer = factory.get(CashDrawer.class, factory.getLong(m, "cashDrawer"), factory.getString(m, "@url"));
            setUrl((String)m.get("url"));
        }

        /**
         * Needs a drawer to be set, since it writes the drawer's id.
         */
        public Map write(MappingFactory factory, boolean recurse) {
            Map m = super.write(factory, recurse);
            factory.put(m, "cashDrawer", getCashDrawer().getId());
            factory.put(m, "url", getUrl());
            return m;
        }

        public CashDrawer getCashDrawer(){
            return cashDrawer;
        }

        public String getUrl(){
            return url;
        }

        public void setUrl(String url){
            this.url = url;
        }

        /**
         * Accepts o only when this object is an instance of o's class, then requires the same
         * drawer and the same URL, where two null URLs count as equal.
         */
        public boolean equals(Object o) {
            if(o == null || !o.getClass().isInstance(this)) {
                return false;
            }
            TerminalCashDrawer other = (TerminalCashDrawer)o;
            return other.getCashDrawer().equals(cashDrawer) && (url == null ? other.getUrl() == null : url.equals(other.getUrl()));
        }

    }
    
    public int getCashDrawerCount(){
        return cashDrawers.size();
    }

    public boolean contains(CashDrawer cashDrawer){
        return getTerminalCashDrawer(cashDrawer) != null;
    }
    
    /**
     * Built from a fresh vector on each call, so the enumeration does not reflect later changes to
     * the list.
     */
    public Enumeration getCashDrawers() {
        return getCashDrawersVector().elements();
    }

    public Vector<CashDrawer> getCashDrawersVector(){
        Vector<CashDrawer> v = new Vector<CashDrawer>();
        Enumeration<TerminalCashDrawer> e = cashDrawers.elements();
        while(e.hasMoreElements()) {
            TerminalCashDrawer terminalCashDrawer = e.nextElement();
            v.addElement(terminalCashDrawer.getCashDrawer());
        }
        return v;
    }

    // Returns the number of cash drawers when the drawer is not found.
    public int indexOf(CashDrawer cashDrawer){
        Enumeration<TerminalCashDrawer> e = cashDrawers.elements();
        int i = 0;
        while(e.hasMoreElements() && !e.nextElement().getCashDrawer().equals(cashDrawer)) {
            i++;
        }
        return i;
    }

    public int indexOf(CashDrawer cashDrawer, int index){
        return indexOf(cashDrawer);
    }

    /**
     * Removes the entry and reinserts it at index, or appends it when index is past the end; a
     * drawer not in the list makes the remove fail, so nothing moves.
     */
    public synchronized void moveTo(CashDrawer cashDrawer, int index){
        if(index >= 0) {
            int idx = indexOf(cashDrawer);
            TerminalCashDrawer terminalCashDrawer = getTerminalCashDrawer(cashDrawer);
            if(idx != -1 && idx != index && cashDrawers.remove(terminalCashDrawer)) {
                if(index > cashDrawers.size()) {
                    cashDrawers.addElement(terminalCashDrawer);
                } else {
                    cashDrawers.insertElementAt(terminalCashDrawer, index);
                }
                updated = true;
            }
        }
    }

    /**
     * A drawer already linked keeps its place and only gets the new URL, so the veto listener is
     * registered once per drawer; updated is set in both cases.
     */
    public synchronized void add(CashDrawer cashDrawer, String url) {
        if(cashDrawer != null) {
            TerminalCashDrawer terminalCashDrawer = getTerminalCashDrawer(cashDrawer);
            if(terminalCashDrawer == null) {
                cashDrawers.addElement(new TerminalCashDrawer(cashDrawer, url));
                cashDrawer.getSerializer().addDeleteVetoListener(this);
            } else {
                terminalCashDrawer.setUrl(url);
            }
            updated = true;
        }
    }

    /**
     * Drops any existing entry for the same drawer first, so the list never holds two entries for
     * one drawer, and the new entry always goes to the end.
     */
    public synchronized void add(TerminalCashDrawer terminalCashDrawer) {
        remove(terminalCashDrawer.getCashDrawer());
        cashDrawers.addElement(terminalCashDrawer);
        terminalCashDrawer.getCashDrawer().getSerializer().addDeleteVetoListener(this);
        updated = true;
    }

    /**
     * Unregisters the veto listener along with the entry so the drawer can be deleted again.
     */
    public synchronized void remove(CashDrawer cashDrawer){
        TerminalCashDrawer terminalCashDrawer = getTerminalCashDrawer(cashDrawer);
        if(terminalCashDrawer != null) {
            cashDrawers.remove(terminalCashDrawer);
            cashDrawer.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Compares drawers with equals, so the URL plays no part in the lookup.
     */
    public synchronized TerminalCashDrawer getTerminalCashDrawer(CashDrawer cashDrawer){
        Enumeration<TerminalCashDrawer> e = cashDrawers.elements();
        while(e.hasMoreElements()) {
            TerminalCashDrawer terminalCashDrawer = e.nextElement();
            if(terminalCashDrawer.getCashDrawer().equals(cashDrawer)) {
                return terminalCashDrawer;
            }
        }
        return null;
    }

    public String getUrl(CashDrawer cashDrawer){
        TerminalCashDrawer terminalCashDrawer = getTerminalCashDrawer(cashDrawer);
        return terminalCashDrawer == null ? null : terminalCashDrawer.getUrl();
    }

    /**
     * Unregisters the listener from each drawer before clearing; sets updated even when the list
     * was already empty.
     */
    public synchronized void removeAllCashDrawers(){
        Enumeration<TerminalCashDrawer> e = cashDrawers.elements();
        while(e.hasMoreElements()) {
            TerminalCashDrawer terminalCashDrawer = e.nextElement();
            terminalCashDrawer.getCashDrawer().getSerializer().removeDeleteVetoListener(this);
        }
        cashDrawers.removeAllElements();
        updated = true;
    }

    public String getOperatingSystem(){
        return operatingSystem;
    }
    
    public String getArchitecture(){
        return architecture;
    }
    
    public int getCpus(){
        return cpus;
    }
    
    public long getRam(){
        return ram;
    }
    
    public String getSdkVersion(){
        return sdkVersion;
    }
    
    public String getAppVersion(){
        return appVersion;
    }
    
    public String getLibVersion(){
        return libVersion;
    }
    
    public void setOperatingSystem(String operatingSystem){
        if(operatingSystem != null) {
            if(this.operatingSystem == null || !this.operatingSystem.equals(operatingSystem)) {
                this.operatingSystem = operatingSystem;
                updated = true;
            }
        }
    }
    
    public void setArchitecture(String architecture){
        if(architecture != null) {
            if(this.architecture == null || !this.architecture.equals(architecture)) {
                this.architecture = architecture;
                updated = true;
            }
        }
    }
    
    public void setCpus(int cpus){
        if(this.cpus != cpus) {
            this.cpus = cpus;
            updated = true;
        }
    }
    
    public void setRam(long ram){
        if(this.ram != ram) {
            this.ram = ram;
            updated = true;
        }
    }
    
    public void setSdkVersion(String sdkVersion){
        if(sdkVersion != null) {
            if(this.sdkVersion == null || !this.sdkVersion.equals(sdkVersion)) {
                this.sdkVersion = sdkVersion;
                updated = true;
            }
        }
    }
    
    public void setAppVersion(String appVersion){
        if(appVersion != null) {
            if(this.appVersion == null || !this.appVersion.equals(appVersion)) {
                this.appVersion = appVersion;
                updated = true;
            }
        }
    }
    
    public void setLibVersion(String libVersion){
        if(libVersion != null) {
            if(this.libVersion == null || !this.libVersion.equals(libVersion)) {
                this.libVersion = libVersion;
                updated = true;
            }
        }
    }

    public String getIp(){
        return ip;
    }

    /**
     * Changes ip without setting the updated flag.
     */
    public void setIp(String ip){
        if (this.ip == null && ip != null || this.ip != null && ip == null || this.ip != null && ip != null && !this.ip.equals(ip)) {
            this.ip = ip;
        }
    }

    /**
     * Resets the counter when more than 130000 ms have passed since the last refresh, e.g. a last
     * refresh 140 s ago reads as 0 even if it was 5 before.
     */
    public int getConsecutiveRefreshes(){
        if (dateLastRefresh == null || System.currentTimeMillis() - dateLastRefresh.getTime() > 130000) {
            setConsecutiveRefreshes(0);
        } 
        return consecutiveRefreshes;
    }

    public void setConsecutiveRefreshes(int consecutiveRefreshes) {
        if (this.consecutiveRefreshes != consecutiveRefreshes) {
            this.consecutiveRefreshes = consecutiveRefreshes;
        }
    }

    /**
     * False whenever no payment terminal is linked; otherwise the linked terminal decides through
     * supports.
     */
    public boolean isSupportedByPaymentTerminal(Store store, int type) {
        return paymentTerminal != null && paymentTerminal.supports(type);
    }

    /**
     * Looks up the terminal's own value first and falls back to the store's, e.g. a key set only
     * on the store returns the store's value; null store and no own value give null.
     */
    public String getParam(Store store, String key){
        String v = getParam(key);
        return v == null ? (store == null ? null : store.getParam(key)) : v;
    }

    /**
     * Sets updated when the key is new or its previous value differs, judged from the previous
     * value that params.addParam returns.
     */
    public String addParam(String key, String value) {
        String existingValue = params.addParam(key, value);
        if(existingValue == null || !existingValue.equals(value)) {
            updated = true;
        }
        return existingValue;
    }

    /**
     * Sets updated only when params.removeParam reports a previous value.
     */
    public String removeParam(String key) {
        String existingValue = params.removeParam(key);
        if(existingValue != null) {
            updated = true;
        }
        return existingValue;
    }

    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();    
    }

    /**
     * Sets updated before storing, whether or not the value changes.
     */
    public String addTransientParam(String name, String value) {
        updated = true;
        return params.addTransientParam(name, value);
    }
 
    public String removeTransientParam(String name) {
        String v = params.removeTransientParam(name);
        if(v != null) {
            updated = true;
        }
        return v;
    }

    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    public Set<String> getParamKeys(){
        return params.getParamKeys();
    }

    public Set<String> getParamKeys(String value){
        return params.getParamKeys(value);
    }

    public Set<String> getParamKeySet(){
        return params.getParamKeySet();
    }

    public Set<String> getParamKeySet(String value){
        return params.getParamKeySet(value);
    }

    public String getParam(String key){
        return params.getParam(key);
    }

    public Set<String> getTransientParamKeys(){
        return params.getTransientParamKeys();
    }

    public Set<String> getTransientParamKeys(String value){
        return params.getTransientParamKeys(value);
    }

    public String getTransientParam(String name){
        return params.getTransientParam(name);
    }

    public boolean containsKey(String key){
        return params.containsKey(key);
    }

    public boolean containsTransientKey(String name){
        return params.containsTransientKey(name);
    }

    public boolean containsTransientValue(String name){
        return params.containsTransientValue(name);
    }

    public boolean containsValue(String value){
        return params.containsValue(value);
    }

    public boolean equalsParams(HashMap params) {
        return this.params.equalsParams(params);
    }

    public int getParamCount() {
        return params.getParamCount();
    }

    public int getParamCount(String value) {
        return params.getParamCount(value);
    }

    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

    public int getTransientParamCount(String value) {
        return params.getTransientParamCount(value);
    }

    public boolean removeAllParams() {
        return params.removeAllParams();
    }

    public void setParamDateUpdated(Date date) {
        params.setParamDateUpdated(date);
    }

    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }

    public void setTransientParamDateUpdated(Date date) {
        params.setTransientParamDateUpdated(date);
    }

    /**
     * True stores "true"; false removes the key, which getBooleanParam reads back as false.
     */
    public String addBooleanParam(String key, boolean value) {
        if(value) {
            return addParam(key, "true");
        }
        return removeParam(key);
    }

    /**
     * Missing keys read as false because Boolean.parseBoolean returns false for null, and only
     * "true" in any letter case reads as true.
     */
    public boolean getBooleanParam(String key) {
        return Boolean.parseBoolean(getParam(key));
    }

}
