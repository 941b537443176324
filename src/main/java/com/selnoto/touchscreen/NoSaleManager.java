/*
 * Queues no-sale events (user, forcing user, date, terminal, cash drawer) and sends them to the
 * store server in the background. addNoSale appends an entry, saves the queue to noSaleManager.dat
 * and resumes the task. doTask or process send the queued entries newest first, remove each one
 * after it is sent, save what remains and suspend once the queue is empty. The queue is saved and
 * loaded through read and write, which turn each NoSale into a map and back.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.MalformedURLException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class NoSaleManager extends TaskManager {
    protected static final String FILENAME = "noSaleManager.dat";    
    protected Store store = null;
    /**
     * Pending no-sales not yet sent; guarded by lock in the add and send paths, and by its own
     * monitor during read and write.
     */
    protected Vector<NoSale> noSales = new Vector<NoSale>();
    
    public NoSaleManager(Store store) {
        this.store = store;
        // store is set first; the saved queue is then loaded from FILENAME while the manager is
        // being built.
        loadManager(FILENAME);
    }
    
    public void read(MappingFactory mapping, Map map) throws Exception {
        super.read(mapping, map);
        synchronized(noSales) {
            // Expects a "noSales" list in the map, and a missing key throws NullPointerException;
            // loaded entries are appended after any already queued.
            Iterator it = ((ArrayList)map.get("noSales")).iterator();
            while (it.hasNext()) {
                NoSale noSale = new NoSale();
                noSale.read(mapping, (Map)it.next());
                noSales.add(noSale);
            }
        }
    }

    public Map write(MappingFactory mapping, boolean history) {
        Map map = super.write(mapping, history);
        synchronized(noSales) {
            ArrayList noSalesArray = new ArrayList();
            map.put("noSales", noSalesArray);
            Iterator it = noSales.iterator();
            while (it.hasNext()) {
                NoSale noSale = (NoSale)it.next();
                noSalesArray.add(noSale.write(mapping, history));
            }
        }
        return map;
    }
    
    public void addNoSale(long user, Long forcedBy, Date date, long terminal, long cashDrawer) {
        synchronized(lock) {
            // The entry is saved to disk before resume wakes the task that sends it.
            noSales.addElement(new NoSale(user, forcedBy, date, terminal, cashDrawer));
            saveManager(FILENAME);
            resume();
        }
    }
    
    public void doTask() throws Exception {
        processNoSales();
    }

    @Override
    public void notifyThreadFailed(String clazz) {
    }
    
    /**
     * Sends the queued no-sales at once under lock; any exception, including
     * MalformedURLException, goes back to the caller unchanged.
     */
    public void process() throws Exception {
        synchronized(lock) {
            try {
                processNoSales();
            } catch (MalformedURLException ex) {
                throw ex;
            } catch (Exception ex) {
                throw ex;
            }
        }
    }
    
    private void processNoSales() throws Exception {
        synchronized(lock) {
            int size = noSales.size();
            if (size > 0) {
                try {
                    String serverURL = StoreClient.getServerUrl(store); 
                    StoreClient storeClient = new StoreClient();
                    // Counts down from the last index, so removing the entry just sent does not
                    // shift the ones still to be visited; with three entries, indexes 2, 1 and 0
                    // are sent in that order.
                    for (int i = size - 1; i >= 0; i--) {
                        NoSale noSale = noSales.elementAt(i);
                        // If writeNoSale throws, the loop stops and that entry and all older ones
                        // stay queued, while the finally block still saves the queue.
                        storeClient.writeNoSale(serverURL, noSale.getUser(), noSale.getForcedBy(), noSale.getDate(), noSale.getTerminal(), noSale.getCashDrawer());
                        noSales.remove(noSale);
                    }
                } finally {
                    saveManager(FILENAME);
                }
            }
            // A failed send throws before this point, so the task is suspended only after the
            // queue has really been emptied.
            if (noSales.size() == 0) {
                suspend();
            }
        }
    }
    
    /**
     * Mappable record of one no-sale; forcedBy and cashDrawer are boxed, so either may be null.
     */
    public static class NoSale extends MappableAdapter {
        protected long user;
        protected Long forcedBy;
        protected Date date;
        protected long terminal;
        protected Long cashDrawer;
        
        public NoSale() {
        }
        
        public NoSale(long user, Long forcedBy, Date date, long terminal, Long cashDrawer) {
            this.user = user;
            this.forcedBy = forcedBy;
            this.date = date;
            this.terminal = terminal;
            this.cashDrawer = cashDrawer;
        }

        @Override
        public void read(MappingFactory mapping, Map map) throws Exception {
            // Rejects a map whose class marker does not match this type, and the message shows the
            // "@class" value it was given.
            if (!validateMapClass(map)) {
                throw new Exception("Invalid map. Expected: " + getClass().getName() + ". Provided: " + map.get("@class"));
            }
            setUser(mapping.getLong(map, "user"));
            // The map key is "forceBy", not "forcedBy"; read and write both use it, so saved
            // queues load back correctly.
            setForcedBy(mapping.getLong(map, "forceBy"));
            setDate(mapping.getDate(map, "date"));
            setTerminal(mapping.getLong(map, "terminal")); 
            setCashDrawer(mapping.getLong(map, "cashDrawer"));
        }

        @Override
        public Map write(MappingFactory mapping, boolean history) {
            Map map = super.write(mapping, history);
            mapping.put(map, "user", getUser());
            mapping.put(map, "forceBy", getForcedBy());
            mapping.put(map, "date", getDate());
            mapping.put(map, "terminal", getTerminal());
            mapping.put(map, "cashDrawer", getCashDrawer());
            return map;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public Long getForcedBy() {
            return forcedBy;
        }

        public void setForcedBy(Long forcedBy) {
            this.forcedBy = forcedBy;
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }

        public Long getCashDrawer() {
            return cashDrawer;
        }

        public void setCashDrawer(Long cashDrawer) {
            this.cashDrawer = cashDrawer;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
}
