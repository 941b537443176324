/*
 * Builds the incremental data set a caller receives for a store. getData walks the store's
 * collections in a fixed order and passes each object to get, which writes the object's map only
 * when isUpdated finds it was created or changed after the caller's last refresh time. A single
 * visited list runs through every call: it keeps any object from being written twice, and
 * getPettyCash uses it to see which cash drawers went out in this call. The nested classes are
 * map-backed request and reply records, and each one's read and write use the same keys.
 */
package com.selnoto.rest.internal;

import com.codename1.util.Base64;
import com.selnoto.Announcer;
import com.selnoto.Area;
import com.selnoto.Attendance;
import com.selnoto.AuthRequest;
import com.selnoto.BroadcastMessage;
import com.selnoto.CashDrawer;
import com.selnoto.CashInOut;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.Charity;
import com.selnoto.ComboGroup;
import com.selnoto.Comp;
import com.selnoto.CustomMeasurementUnit;
import com.selnoto.CustomPaymentType;
import com.selnoto.Discount;
import com.selnoto.Ingredient;
import com.selnoto.Item;
import com.selnoto.KitchenDisplay;
import com.selnoto.MainItem;
import com.selnoto.MappingFactoryAdapter;
import com.selnoto.Menu;
import com.selnoto.Message;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Preparation;
import com.selnoto.PreparationGroup;
import com.selnoto.Printer;
import com.selnoto.Recipe;
import com.selnoto.RecipeGroup;
import com.selnoto.Safe;
import com.selnoto.Schedule;
import com.selnoto.Section;
import com.selnoto.SideItem;
import com.selnoto.Store;
import com.selnoto.Tax;
import com.selnoto.Terminal;
import com.selnoto.User;
import com.selnoto.alert.AlertAdapter;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.rule.Rule;
import com.selnoto.security.Permission;
import com.selnoto.security.PermissionManager;
import com.selnoto.security.Role;
import com.selnoto.security.Security;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields of its own; each getData call makes a new output list and a new visited list, so
 * separate calls share no results.
 */
public class StoreRest {
    
    /**
     * Returns the maps of every store object created or updated after input's dateUpdated, in the
     * order the collections are walked below. The visited list is shared by all calls to get, so
     * an object reached twice, such as a section under two menus or the comps walked a second time
     * at the end, is written at most once.
     */
    protected ArrayList<Map> getData(Store origStore, PermissionManager origPermissionManager, GetDataInput input) throws Exception {
        ArrayList<Map> data = new ArrayList<Map>();
        ArrayList<SerializableAdapter> list = new ArrayList<SerializableAdapter>();
        // Must be non-null, because its getTime is read first for the store itself and then for
        // each object after it.
        Date lastRefreshed = input.getDateUpdated();
        Store store = origStore;
        // The base getMappingFactoryAdapter throws, so getData and get only work in a subclass
        // that overrides it; here the factory is used only to stamp disabled users.
        MappingFactoryAdapter mappingFactory = getMappingFactoryAdapter(store);

        // Goes first and is judged by its own dates and also by its petty cash type, param and
        // transient param dates and by its loyalty object (see isUpdated).
        data.addAll(get(origStore, store, list, lastRefreshed));

        Enumeration<AreaShape> areaShapes = store.getAreaShapes();
        while (areaShapes.hasMoreElements()) {
            data.addAll(get(origStore, areaShapes.nextElement(), list, lastRefreshed));
        }

        Enumeration<AreaLocation> areaLocations = store.getAreaLocations();
        while (areaLocations.hasMoreElements()) {
            data.addAll(get(origStore, areaLocations.nextElement(), list, lastRefreshed));
        }

        Enumeration<Area> areas = store.getAreas();
        while (areas.hasMoreElements()) {
            data.addAll(get(origStore, areas.nextElement(), list, lastRefreshed));
        }

        Enumeration<Tax> taxes = store.getTaxes();
        while (taxes.hasMoreElements()) {
            data.addAll(get(origStore, taxes.nextElement(), list, lastRefreshed));
        }

        // Permissions come from the permission manager passed in, not from the store, yet they go
        // through the same visited list and date check.
        Enumeration<Permission> permissions = origPermissionManager.getPermissions();
        while (permissions.hasMoreElements()) {
            data.addAll(get(origStore, permissions.nextElement(), list, lastRefreshed));
        }

        Enumeration<Role> roles = store.getRoles();
        while (roles.hasMoreElements()) {
            data.addAll(get(origStore, roles.nextElement(), list, lastRefreshed));
        }

        Iterable<User> users = store.getUsers();
        for (User user : users) {
            // A user is kept only if it is not root; if it is a super user, its store id must be
            // nonzero; and its store(false) must be null or have a nonzero id, or else it must
            // hold at least one role in this store. Example: a non-root, non-super user whose
            // store(false) has id 0 and who holds no roles here is skipped.
            if (!user.isRoot() && (!user.isSuperUser() || user.getStore().getId() != 0) 
                    && (user.getStore(false) == null || user.getStore(false).getId() != 0 
                    ||  (user.getSecurity(store) != null && user.getSecurity(store).getRoles().hasMoreElements()))) {
                data.addAll(get(origStore, user, list, lastRefreshed));
            }
        }
        
        // Any exception in this block is swallowed: users already added stay in data, and the
        // remaining disabled users are left out.
        try {
            for (User user : store.getStoreGroupDisabledUsers()) {
                // Uses the same root and super-user test as the main user loop, but without the
                // role check.
                if (!user.isRoot() && (!user.isSuperUser() || user.getStore().getId() != 0)) {
                    ArrayList<Map> lst = get(origStore, user, list, lastRefreshed);
                    for (Map map : lst) {
                        // Mark this user record as disabled rather than keeping its
                        // original setting.
                        if (map.get("@class") != null && 
                                (((String) map.get("@class")).equals("com.selnoto.User")
                                ||
                                ((String) map.get("@class")).equals("com.valvaza.User"))) {
                            // The disabled field is set to the current time, so the record goes
                            // out as disabled whatever the user's stored setting is.
                            mappingFactory.put(map, "disabled", new Date());
                        }
                    }
                    // Added only after stamping, so the caller never sees the unmarked user map.
                    data.addAll(lst);
                }
            }        
        } catch (Exception err) {
            // ignore
        }

        for (CustomMeasurementUnit customMeasurementUnit : store.getCustomMeasurementUnits()) {
            data.addAll(get(origStore, customMeasurementUnit, list, lastRefreshed));
        }

        Enumeration<Ingredient> ingredients = store.getIngredients();
        while (ingredients.hasMoreElements()) {
            data.addAll(get(origStore, ingredients.nextElement(), list, lastRefreshed));
        }

        Enumeration<Preparation> preparations = store.getPreparations();
        while (preparations.hasMoreElements()) {
            data.addAll(get(origStore, preparations.nextElement(), list, lastRefreshed));
        }

        Enumeration<PreparationGroup> preparationGroups = store.getPreparationGroups();
        while (preparationGroups.hasMoreElements()) {
            data.addAll(get(origStore, preparationGroups.nextElement(), list, lastRefreshed));
        }

        Enumeration<Recipe> recipes = store.getRecipes();
        while (recipes.hasMoreElements()) {
            data.addAll(get(origStore, recipes.nextElement(), list, lastRefreshed));
        }

        Enumeration<RecipeGroup> recipeGroups = store.getRecipeGroups();
        while (recipeGroups.hasMoreElements()) {
            data.addAll(get(origStore, recipeGroups.nextElement(), list, lastRefreshed));
        }

        Enumeration<Comp> comps = store.getComps();
        while (comps.hasMoreElements()) {
            data.addAll(get(origStore, comps.nextElement(), list, lastRefreshed));
        }

        Enumeration<Discount> discounts = store.getDiscounts();
        while (discounts.hasMoreElements()) {
            data.addAll(get(origStore, discounts.nextElement(), list, lastRefreshed));
        }

        // Cash drawers written here are recorded in the visited list; the petty cash pass below
        // depends on that and has to stay after this loop.
        Enumeration<CashDrawer> cashDrawers = store.getCashDrawers();
        while (cashDrawers.hasMoreElements()) {
            data.addAll(get(origStore, cashDrawers.nextElement(), list, lastRefreshed));
        }

        // This collection and several below are Iterables rather than Enumerations, so they use
        // for-each; the date and visited checks are the same.
        for (PaymentTerminal paymentTerminal: store.getPaymentTerminals()) {
            data.addAll(get(origStore, paymentTerminal, list, lastRefreshed));
        }

        Enumeration<Terminal> terminals = store.getTerminals();
        while (terminals.hasMoreElements()) {
            data.addAll(get(origStore, terminals.nextElement(), list, lastRefreshed));
        }

        // Walks the same drawers a second time, but getPettyCash emits petty cash entries only for
        // drawers already written in this call.
        Enumeration<CashDrawer> pettyCashDrawers = store.getCashDrawers();
        while (pettyCashDrawers.hasMoreElements()) {
            data.addAll(getPettyCash(origStore, pettyCashDrawers.nextElement(), list, lastRefreshed));
        }

        // The store's attendance lock is held for the whole walk, so any code that synchronizes on
        // that lock waits until every attendance entry has been read.
        synchronized (store.getAttendanceLock()) {
            Enumeration<Attendance> attendences = store.getAttendance();
            while (attendences.hasMoreElements()) {
                data.addAll(get(origStore, attendences.nextElement(), list, lastRefreshed));
            }
        }

        // The cash in/out entries are walked in the same way, under the store's cash in/out lock.
        synchronized (store.getCashInOutLock()) {
            Enumeration<CashInOut> cashInOuts = store.getCashInOut();
            while (cashInOuts.hasMoreElements()) {
                data.addAll(get(origStore, cashInOuts.nextElement(), list, lastRefreshed));
            }
        }

        // Types are considered only when the store's petty cash type date is after lastRefreshed,
        // and each type then still has to pass its own date check in get. Example: with
        // lastRefreshed at 500 ms and the store's type date at 400 ms, no type goes out even if it
        // changed.
        if (store.getPettyCashTypeDateUpdated().getTime() > lastRefreshed.getTime()) {
            for (CashInOutPettyCashType type : store.getCashInOutPettyCashTypes()) {
                data.addAll(get(origStore, type, list, lastRefreshed));
            }
        }

        Enumeration<Safe> safes = store.getSafes();
        while (safes.hasMoreElements()) {
            data.addAll(get(origStore, safes.nextElement(), list, lastRefreshed));
        }

        Enumeration<AlertAdapter> alerts = store.getAlerts();
        while (alerts.hasMoreElements()) {
            data.addAll(get(origStore, (AlertAdapter) alerts.nextElement(), list, lastRefreshed));
        }

        Enumeration<Rule> rules = store.getRules();
        while (rules.hasMoreElements()) {
            data.addAll(get(origStore, rules.nextElement(), list, lastRefreshed));
        }

        Enumeration<Message> messages = store.getMessages();
        while (messages.hasMoreElements()) {
            data.addAll(get(origStore, messages.nextElement(), list, lastRefreshed));
        }

        Enumeration<AuthRequest> authRequests = store.getAuthRequests();
        while (authRequests.hasMoreElements()) {
            data.addAll(get(origStore, authRequests.nextElement(), list, lastRefreshed));
        }

        Enumeration<BroadcastMessage> broadcastMessages = store.getBroadcastMessages();
        while (broadcastMessages.hasMoreElements()) {
            data.addAll(get(origStore, (BroadcastMessage) broadcastMessages.nextElement(), list, lastRefreshed));
        }

        for (CustomPaymentType customPaymentType : store.getCustomPaymentTypes()) {
            data.addAll(get(origStore, customPaymentType, list, lastRefreshed));
        }

        for (Charity charity : store.getCharities()) {
            data.addAll(get(origStore, charity, list, lastRefreshed));
        }

        Enumeration<ComboGroup> comboGroups = store.getComboGroups();
        while (comboGroups.hasMoreElements()) {
            data.addAll(get(origStore, comboGroups.nextElement(), list, lastRefreshed));
        }

        Enumeration<Item> items = store.getItems();
        while (items.hasMoreElements()) {
            data.addAll(get(origStore, items.nextElement(), list, lastRefreshed));
        }

        Enumeration<Menu> menus = store.getMenus();
        while (menus.hasMoreElements()) {
            data.addAll(get(origStore, menus.nextElement(), list, lastRefreshed));
        }

        for (Printer printer : store.getPrinters()) {
            data.addAll(get(origStore, printer, list, lastRefreshed));
        }

        for (KitchenDisplay kitchenDisplay : store.getKitchenDisplays()) {
            data.addAll(get(origStore, kitchenDisplay, list, lastRefreshed));
        }

		// Each comp written by the earlier comp pass is already in the visited list, so isUpdated
		// returns false for it here; only comps not yet in the list can be added by this pass.
		Enumeration<Comp> lastComps = store.getComps();
		while (lastComps.hasMoreElements()) {
			data.addAll(get(origStore, lastComps.nextElement(), list, lastRefreshed));
		}

        return data;
    }

    /**
     * Returns the maps for one object, with the maps of its nested objects first. Sections,
     * schedules and default sides are walked before the date check, so they can be sent even when
     * the parent itself has not changed.
     */
    protected ArrayList<Map> get(Store origStore, SerializableAdapter adapter, ArrayList<SerializableAdapter> list, Date lastRefreshed) {
        ArrayList<Map> data = new ArrayList<Map>();
        MappingFactoryAdapter mappingFactory = getMappingFactoryAdapter(origStore);

        // Each section and each schedule of a menu goes through get, so each one is checked and
        // recorded on its own.
        if (adapter instanceof Menu) {
            Menu menu = (Menu) adapter;
            for (Section section : menu.getSections()) {
                data.addAll(get(origStore, section, list, lastRefreshed));            
            }

            Enumeration<Schedule> schedules = menu.getSchedules();
            while (schedules.hasMoreElements()) {
                data.addAll(get(origStore, schedules.nextElement(), list, lastRefreshed));            
            }
        }

        // Child sections are walked recursively, so a section tree of any depth is flattened into
        // the output ahead of the section that holds it.
        if (adapter instanceof Section) {
            Section section = (Section) adapter;
            for (Section child : section.getSections()) {
                data.addAll(get(origStore, child, list, lastRefreshed));            
            }
        }
        
        // A main item's default sides go out ahead of the main item.
        if (adapter instanceof MainItem) {
            Enumeration<SideItem> defaultSides = ((MainItem) adapter).getDefaultSides();
            while (defaultSides.hasMoreElements()) {
                data.addAll(get(origStore, defaultSides.nextElement(), list, lastRefreshed));            
            }
        }

        // Everything inside this block happens only when the object passes the date and visited
        // checks; the order is backup printers, then dependent announcers, then the object.
        if (isUpdated(origStore, adapter, list, lastRefreshed)) {
            if (adapter instanceof Printer) {
                Enumeration<Printer> backupPrinters = ((Printer) adapter).getBackupPrinters();
                while (backupPrinters.hasMoreElements()) {
                    // Backup printers are written directly, without isUpdated and without being
                    // added to the visited list, so they go out whenever their primary printer
                    // does.
                    data.add(backupPrinters.nextElement().write(mappingFactory, false));        
                }    
            }    
            if (adapter instanceof Announcer) {
                Iterable<Announcer> dependentAnnouncers = ((Announcer) adapter).getDependentAnnouncers();
                for (Announcer announcer : dependentAnnouncers) {
                    // Dependent announcers are also written directly, without isUpdated and
                    // without being added to the visited list.
                    data.add(announcer.write(mappingFactory, false));        
                }
            }
            data.add(adapter.write(mappingFactory, false));        
            // Recording the object after it is written makes a later isUpdated on the same object
            // return false, which keeps its map from being written twice.
            list.add(adapter);
        }
        
        return data;
    }
    
    /**
     * Decides whether an object should be sent. It returns false for any object already in the
     * visited list; otherwise it compares the object's created and updated times with date, and
     * some types are also judged by related objects.
     */
    protected boolean isUpdated(Store origStore, SerializableAdapter adapter, ArrayList<SerializableAdapter> list, Date date) {
        boolean updated = false;
        if (!list.contains(adapter)) {
            // The test is strictly greater. Example: with date at 1000 ms, an object updated at
            // 1000 ms is not updated, while one updated at 1001 ms is.
            updated = adapter.getDateCreated().getTime() > date.getTime() || adapter.getDateUpdated().getTime() > date.getTime();
            if (!updated) {
                // A store whose own dates are old still counts as updated if its petty cash type
                // date, param date or transient param date is newer, or if its loyalty object
                // passes this same check.
                if (adapter instanceof Store) {
                    Store store = (Store) adapter;
                    updated = store.getPettyCashTypeDateUpdated().getTime() > date.getTime() 
                            || store.getParamDateUpdated().getTime() > date.getTime()
                            || store.getTransientParamDateUpdated().getTime() > date.getTime()
                            || isUpdated(origStore, store.getLoyalty(), list, date);
                } else if (adapter instanceof Comp) {
                	// A comp whose own dates are old counts as updated as soon as one of its
                	// schedules passes this check; the loop stops at the first match.
                	Enumeration<Schedule> schedules = ((Comp) adapter).getSchedules();
                	while (schedules.hasMoreElements()) {
                		updated = isUpdated(origStore, schedules.nextElement(), list, date);
                		if (updated) {
                			break;
                		}
                	}
                } else if (adapter instanceof Role) {
                    Role role = (Role) adapter;
                    // Each permission of the role is checked recursively with this same method,
                    // which also applies the visited-list test to the permission.
                    Enumeration<Permission> permissions = role.getPermissions();
                    while (permissions.hasMoreElements()) {
                        updated = isUpdated(origStore, permissions.nextElement(), list, date);
                    }
                } else if (adapter instanceof User) {
                    // Role dateUpdated is more recent than user and has been modified
                    User user = (User) adapter;
                    // Security is looked up for origStore, so the roles checked are the user's
                    // roles in the store being served.
                    Security security = user.getSecurity(origStore);
                    if (security != null) {
                        Enumeration<Role> roles = security.getRoles();
                        while (roles.hasMoreElements()) {
                            Role role = roles.nextElement();
                            // A role created or updated after date makes the user count as updated
                            // even if the user record did not change.
                            if (role.getDateCreated().getTime() > date.getTime() || role.getDateUpdated().getTime() > date.getTime())  {
                                updated = true;
                                break;
                            }
                        }
                    }
                    // Besides the role result, the user is also updated if its own dates or its
                    // security object's dates are after date; a null security skips only the
                    // security test.
                    if (updated || 
                            (user.getDateCreated().getTime() > date.getTime() || user.getDateUpdated().getTime() > date.getTime() 
                            || (security != null && (security.getDateCreated().getTime() > date.getTime() || security.getDateUpdated().getTime() > date.getTime())))) {
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }
    
    /**
     * Returns the petty cash entries of one drawer, but only when that drawer is in the visited
     * list, which means it was written earlier in this getData call. Each entry still goes through
     * get, so it must be new or changed and not yet written.
     */
    protected ArrayList<Map> getPettyCash(Store origStore, CashDrawer cashDrawer, ArrayList<SerializableAdapter> list, Date lastRefreshed) {
        ArrayList<Map> data = new ArrayList<Map>();
        if (list.contains(cashDrawer)) {
            for (CashInOutPettyCash cashInOutPettyCash : cashDrawer.getPettyCash()) {
                data.addAll(get(origStore, cashInOutPettyCash, list, lastRefreshed));
            }
        }
        return data;
    }
    
    /**
     * Throws in this class; a subclass has to return the factory for the given store before
     * getData or get can run.
     */
    public MappingFactoryAdapter getMappingFactoryAdapter(Store store) {
        throw new RuntimeException("Not Supported");
    }
    
    /**
     * Map record with a server id, a start and end date, a jsp name and a characters-per-line
     * count; read and write use the same five keys.
     */
    public static class Report extends MappableAdapter {

        private long server;

        private Date start;

        private Date end;

        private String jsp;

        private int charsPerLine;

        /**
         * Fills each field from the key of the same name after the base class has read its own
         * part of the map.
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setServer(factory.getLong(map, "server"));
            setStart(factory.getDate(map, "start"));
            setEnd(factory.getDate(map, "end"));
            setJsp(factory.getString(map, "jsp"));
            setCharsPerLine(factory.getInteger(map,  "charsPerLine"));
        }

        public Map write(MappingFactory factory, boolean child) {
            Map map = super.write(factory, child);
            factory.put(map, "server", getServer());
            factory.put(map, "start", getStart());
            factory.put(map, "end", getEnd());
            factory.put(map, "jsp", getJsp());
            factory.put(map,  "charsPerLine", getCharsPerLine());
            return map;
        }

        public long getServer() {
            return server;
        }

        public void setServer(long server) {
            this.server = server;
        }

        public Date getStart() {
            return start;
        }

        public void setStart(Date start) {
            this.start = start;
        }

        public Date getEnd() {
            return end;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

        public String getJsp() {
            return jsp;
        }

        public void setJsp(String jsp) {
            this.jsp = jsp;
        }
        
        public int getCharsPerLine() {
            return charsPerLine;
        }
    
        public void setCharsPerLine(int charsPerLine) {
            this.charsPerLine = charsPerLine;
        }
    }


    /**
     * Mail record. The address and text fields travel as plain strings, and attached files are
     * converted between raw bytes in memory and Base64 text in the map.
     */
    public static class Mail extends MappableAdapter {

        protected String from;
        
        protected String to;

        protected String cc;

        protected String bcc;

        protected String subject;

        protected String body;

        protected String bodyUrl;

        /**
         * Each element is one file given as a map from a key to that key's bytes.
         */
        protected ArrayList<Map<String, byte[]>> files;

        /**
         * Fills the fields from their keys; files are only replaced when the map has a files
         * entry, otherwise the current list is kept.
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setFrom(factory.getString(map, "from"));
            setTo(factory.getString(map, "to"));
            setCc(factory.getString(map, "cc"));
            setBcc(factory.getString(map, "bcc"));
            setSubject(factory.getString(map, "subject"));
            setBody(factory.getString(map, "body"));
            setBodyUrl(factory.getString(map, "bodyUrl"));
            if (map.get("files") != null) {
                files = new ArrayList<Map<String, byte[]>>();
                // Expects a list of string-to-string maps; each value is Base64 text that is
                // decoded into the bytes stored under the same key.
                for (Map<String, String> file : ((ArrayList<Map<String, String>>) map.get("files"))) {
                    Map<String, byte[]> byteFile = new HashMap<String, byte[]>();
                    files.add(byteFile);
                    for (Map.Entry<String, String> entry : file.entrySet()) {
                        byteFile.put(entry.getKey(), Base64.decode(entry.getValue().getBytes()));
                    }
                }
            }
        }

        public Map write(MappingFactory factory, boolean child) {
            Map map = super.write(factory, child);
            factory.put(map, "from", getFrom());
            factory.put(map, "to", getTo());
            factory.put(map, "cc", getCc());
            factory.put(map, "bcc", getBcc());
            factory.put(map, "subject", getSubject());
            factory.put(map, "body", getBody());
            factory.put(map, "bodyUrl", getBodyUrl());
            // A null or empty files list writes no files key at all; otherwise every byte array
            // goes out Base64-encoded under its original key.
            if (files != null && !files.isEmpty()) {
                ArrayList<Map<String, String>> fileList = new ArrayList<Map<String, String>>();
                map.put("files", fileList);
                for (Map<String, byte[]> file : files) {
                    Map<String, String> byteFile = new HashMap<String, String>();
                    fileList.add(byteFile);
                    for (Map.Entry<String, byte[]> entry : file.entrySet()) {
                        byteFile.put(entry.getKey(), Base64.encode(entry.getValue()));
                    }
                }
            }
            return map;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getCc() {
            return cc;
        }

        public void setCc(String cc) {
            this.cc = cc;
        }

        public String getBcc() {
            return bcc;
        }

        public void setBcc(String bcc) {
            this.bcc = bcc;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getBodyUrl() {
            return bodyUrl;
        }

        public void setBodyUrl(String bodyUrl) {
            this.bodyUrl = bodyUrl;
        }

        public ArrayList<Map<String, byte[]>> getFiles() {
            return files;
        }

        public void setFiles(ArrayList<Map<String, byte[]>> files) {
            this.files = files;
        }
    }

    /**
     * Record of a store close request: a user id, a terminal id and a closing message, read and
     * written under the keys of the same names.
     */
    public static class CloseStore extends MappableAdapter {

        private long user;

        private long terminal;

        private String closingMessage;

        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setUser(factory.getLong(map, "user"));
            setTerminal(factory.getLong(map, "terminal"));
            setClosingMessage(factory.getString(map, "closingMessage"));
        }
        
        public Map write(MappingFactory factory, boolean child) {
            Map map = super.write(factory, child);
            factory.put(map, "user", getUser());
            factory.put(map, "terminal", getTerminal());
            factory.put(map, "closingMessage", getClosingMessage());
            return map;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }

        public String getClosingMessage() {
            return closingMessage;
        }

        public void setClosingMessage(String closingMessage) {
            this.closingMessage = closingMessage;
        }
    }

    /**
     * Record of a store open request: user and terminal ids, a date, three card discount rates
     * held as longs, and a map of exchange rates from string keys to string values.
     */
    public static class OpenStore extends MappableAdapter {

        private long user;

        private long terminal;

        private Date date;

        private long creditCardDiscountRate;

        private long onlineCreditCardDiscountRate;
        
        private long debitCardDiscountRate;

        private Map<String, String> exchangeRates;
        
        /**
         * Reads the scalar fields from their keys; exchangeRates is only set when the map contains
         * that key.
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setUser(factory.getLong(map, "user"));
            setTerminal(factory.getLong(map, "terminal"));
            setDate(factory.getDate(map, "date"));
            setCreditCardDiscountRate(factory.getLong(map, "creditCardDiscountRate"));
            setOnlineCreditCardDiscountRate(factory.getLong(map, "onlineCreditCardDiscountRate"));
            setDebitCardDiscountRate(factory.getLong(map, "debitCardDiscountRate"));
            if (map.get("exchangeRates")!= null) {
                // Copies the incoming exchange rate map into a new HashMap, so later changes to
                // the source map do not reach this object.
                setExchangeRates(new HashMap<String, String>((Map) map.get("exchangeRates")));
            }
        }
        
        public Map write(MappingFactory factory, boolean child) {
            Map map = super.write(factory, child);
            factory.put(map, "user", getUser());
            factory.put(map, "terminal", getTerminal());
            factory.put(map, "date", getDate());
            factory.put(map, "creditCardDiscountRate", getCreditCardDiscountRate());
            factory.put(map, "onlineCreditCardDiscountRate", getOnlineCreditCardDiscountRate());
            factory.put(map, "debitCardDiscountRate", getDebitCardDiscountRate());
            // An empty or null rate map is left out; otherwise a copy is written so the output map
            // does not share this object's map.
            if (exchangeRates != null && !exchangeRates.isEmpty()) {
                map.put("exchangeRates", new HashMap<String, String>(this.exchangeRates));
            }
            return map;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public long getCreditCardDiscountRate() {
            return creditCardDiscountRate;
        }

        public void setCreditCardDiscountRate(long creditCardDiscountRate) {
            this.creditCardDiscountRate = creditCardDiscountRate;
        }

        public long getOnlineCreditCardDiscountRate() {
            return onlineCreditCardDiscountRate;
        }

        public void setOnlineCreditCardDiscountRate(long onlineCreditCardDiscountRate) {
            this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
        }

        public long getDebitCardDiscountRate() {
            return debitCardDiscountRate;
        }

        public void setDebitCardDiscountRate(long debitCardDiscountRate) {
            this.debitCardDiscountRate = debitCardDiscountRate;
        }

        public Map<String, String> getExchangeRates() {
            return exchangeRates;
        }

        public void setExchangeRates(Map<String, String> exchangeRates) {
            this.exchangeRates = exchangeRates;
        }

    }

    /**
     * Record of payment totals: whether open orders exist, plus a count and a total for both sales
     * and refunds.
     */
    public static class PaymentTotals extends MappableAdapter {

        protected boolean openOrders;

        protected int salesCount;

        protected long salesTotal;

        protected int refundCount;

        protected long refundTotal;

        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setOpenOrders(factory.getBoolean(map, "openOrders"));
            setSalesCount(factory.getInteger(map, "salesCount"));
            setSalesTotal(factory.getInteger(map, "salesTotal").intValue());
            setRefundCount(factory.getInteger(map, "refundCount"));
            setRefundTotal(factory.getInteger(map, "refundTotal").intValue());
        }
        
        public Map write(MappingFactory factory, boolean child) {
            Map map = super.write(factory, child);
            factory.put(map, "openOrders", isOpenOrders());
            factory.put(map, "salesCount", getSalesCount());
            factory.put(map, "salesTotal", getSalesTotal());
            factory.put(map, "refundCount", getRefundCount());
            factory.put(map, "refundTotal", getRefundTotal());
            return map;
        }

        public boolean isOpenOrders() {
            return openOrders;
        }

        public void setOpenOrders(boolean openOrders) {
            this.openOrders = openOrders;
        }

        public int getSalesCount() {
            return salesCount;
        }

        public void setSalesCount(int salesCount) {
            this.salesCount = salesCount;
        }

        public long getSalesTotal() {
            return salesTotal;
        }

        public void setSalesTotal(long salesTotal) {
            this.salesTotal = salesTotal;
        }

        public int getRefundCount() {
            return refundCount;
        }

        public void setRefundCount(int refundCount) {
            this.refundCount = refundCount;
        }

        public long getRefundTotal() {
            return refundTotal;
        }

        public void setRefundTotal(long refundTotal) {
            this.refundTotal = refundTotal;
        }
    }

    /**
     * Record naming one payment by reference number, total and id.
     */
    public static class PaymentRef extends MappableAdapter {

        protected String ref;
        
        protected long total;

        protected long id;

        public PaymentRef() {
        }
        
        /**
         * Copies the payment's reference number, total and id at construction time; later changes
         * to the payment are not reflected here.
         */
        public PaymentRef(Payment payment) {
            ref = payment.getReferenceNumber();
            total = payment.getTotal();
            id = payment.getId();
        }

        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setRef(factory.getString(map, "ref"));
            setTotal(factory.getLong(map, "total"));
            setId(factory.getLong(map, "id"));
        }
        
        public Map write(MappingFactory factory, boolean child) {
            Map map = super.write(factory, child);
            factory.put(map, "ref", getRef());
            factory.put(map, "total", getTotal());
            factory.put(map, "id", getId());
            return map;
        }

        public String getRef() {
            return ref;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }
    
        public long getTotal() {
            return total;
        }
    
        public void setTotal(long total) {
            this.total = total;
        }
    
        public long getId() {
            return id;
        }
    
        public void setId(long id) {
            this.id = id;
        }

    }

    /**
     * Record of an open-orders flag and a list of payment references.
     */
    public static class PaymentRefs extends MappableAdapter {

        protected boolean openOrders;

        protected ArrayList<PaymentRef> paymentRefs;

        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setOpenOrders(factory.getBoolean(map, "openOrders"));
            // Each element of the paymentRefs list is built into a PaymentRef by the factory.
            if (map.get("paymentRefs") != null) {
                ArrayList<PaymentRef> paymentRefs = new ArrayList<PaymentRef>();
                setPaymentRefs(paymentRefs);
                for (Map m : (List<Map>) map.get("paymentRefs")) {
                    paymentRefs.add(factory.create(PaymentRef.class, m));
                }
            } else {
                // When the key is absent the list is set to empty rather than null, so containsRef
                // can run after any read.
                setPaymentRefs(new ArrayList<>());
            }
        }
        
        public Map write(MappingFactory factory, boolean child) {
            Map map = super.write(factory, child);
            factory.put(map, "openOrders", isOpenOrders());
            // A null or empty list writes no paymentRefs key, which read turns back into an empty
            // list.
            if (paymentRefs != null && !paymentRefs.isEmpty()) {
                ArrayList<Map> paymentRefList = new ArrayList<Map>();
                for (PaymentRef paymentRef : paymentRefs) {
                    paymentRefList.add(paymentRef.write(factory, child));
                }
                map.put("paymentRefs", paymentRefList);
            }
            return map;
        }

        public boolean isOpenOrders() {
            return openOrders;
        }

        public void setOpenOrders(boolean openOrders) {
            this.openOrders = openOrders;
        }

        public ArrayList<PaymentRef> getPaymentRefs() {
            return paymentRefs;
        }

        public void setPaymentRefs(ArrayList<PaymentRef> paymentRefs) {
            this.paymentRefs = paymentRefs;
        }

        /**
         * Returns true when any reference in the list equals ref under equals. ref itself must be
         * non-null, and entries whose ref is null never match. Example: refs "A1" and "B2" with
         * ref "B2" gives true; with "C3" every entry is checked and the result is false.
         */
        public boolean containsRef(String ref) {
            for (PaymentRef paymentRef : paymentRefs) {
                if (ref.equals(paymentRef.getRef())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Record of three strings, a key store password, a key alias and a key password, read and
     * written under the keys of the same names.
     */
    public static class KeyStoreManagerPasswords extends MappableAdapter {

        protected String keyStorePassword;

        protected String keyAlias;

        protected String keyPassword;

        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setKeyStorePassword(factory.getString(map, "keyStorePassword"));
            setKeyAlias(factory.getString(map, "keyAlias"));
            setKeyPassword(factory.getString(map, "keyPassword"));
        }
        
        public Map write(MappingFactory factory, boolean child) {
            Map map = super.write(factory, child);
            factory.put(map, "keyStorePassword", getKeyStorePassword());
            factory.put(map, "keyAlias", getKeyAlias());
            factory.put(map, "keyPassword", getKeyPassword());
            return map;
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        public void setKeyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        public void setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
        }

        public String getKeyPassword() {
            return keyPassword;
        }

        public void setKeyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
        }
    }
    
    /**
     * Input to getData: dateUpdated is the cut-off used for every date check, and the second field
     * maps terminal ids to a long value for each terminal.
     */
    public static class GetDataInput extends MappableAdapter {
        protected Date dateUpdated = null;
        /**
         * Starts empty rather than null, so write and addTerminalLastRefreshed can use it without
         * a check.
         */
        protected HashMap<Long, Long> terminalLastRefreshed = new HashMap<Long, Long>();

        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setDateUpdated(factory.getDate(map, "dateUpdated"));
            // Keys and values arrive as decimal strings and go through Long.parseLong, so a
            // non-numeric entry throws NumberFormatException. Example: the entry "12" to "1700"
            // becomes 12 mapped to 1700.
            if (map.get("terminalLastRefreshed") != null) {
                for (Map.Entry<String, String> entry : ((Map<String, String>) map.get("terminalLastRefreshed")).entrySet()) {
                    // Entries are added to whatever the map already holds; a key that is already
                    // present has its value replaced.
                    addTerminalLastRefreshed(Long.parseLong(entry.getKey()), Long.parseLong(entry.getValue()));
                }
            } else {
                // With no terminalLastRefreshed key, any earlier entries are cleared.
                terminalLastRefreshed.clear();
            }
        }
        
        public Map write(MappingFactory factory, boolean child) {
            Map map = super.write(factory, child);
            factory.put(map, "dateUpdated", getDateUpdated());
            // An empty map writes no key, which read turns back into an empty map; otherwise every
            // id and value is written as a decimal string.
            if (!terminalLastRefreshed.isEmpty()) {
                Map<String, String> terminals = new HashMap<String, String>();
                map.put("terminalLastRefreshed", terminals);
                for (Map.Entry<Long, Long> entry : terminalLastRefreshed.entrySet()) {
                    terminals.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
            return map;
        }

        public Date getDateUpdated() {
            return dateUpdated;
        }

        public void setDateUpdated(Date dateUpdated) {
            this.dateUpdated = dateUpdated;
        }

        public HashMap<Long, Long> getTerminalLastRefreshed() {
            return terminalLastRefreshed;
        }

        public void setTerminalLastRefreshed(HashMap<Long, Long> terminalLastRefreshed) {
            this.terminalLastRefreshed = terminalLastRefreshed;
        }

        /**
         * Returns the value previously held for that terminal, or null if the terminal had no
         * entry.
         */
        public Long addTerminalLastRefreshed(long terminalId, long lastRefreshed) {
            return terminalLastRefreshed.put(terminalId, lastRefreshed);
        }
    }
}
