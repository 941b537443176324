/*
 * Takes a snapshot of kitchen display order statistics and maps it to and from MappingFactory
 * maps. The statistics are the pending count, the bumped count and the average time per order. The
 * constructor reads them from the KVD manager once, and read and write copy the three numbers
 * under keys that match their field names. Nothing is recomputed afterwards.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;

import java.util.Map;

/**
 * KVD Class for Order status information
 *
 */
public class KVDOrderStats extends MappableAdapter {


    protected int pendingOrdersCount;
    protected int bumpedOrdersCount;
    protected long averageTimePerOrder;


    /**
     * If there is no KVD manager, all three fields stay at zero: pending is set to zero explicitly
     * and the other two keep their defaults.
     */
    public KVDOrderStats(Store store) {
        KVDManager kvdManager = Manager.getKVDManager();
        this.pendingOrdersCount = 0;
        if(kvdManager != null) {
            Order order;
            // The managed orders are walked while holding the manager's lock object, so other code
            // that synchronizes on that same object cannot change them in the middle of the count.
            synchronized(kvdManager.getLockObject()) {
                for (KVDManager.ManagedOrder managedOrder : kvdManager.getManagedOrders()) {
                    // Each managed order becomes an Order for the store, and only orders with at
                    // least one selection count as pending. For example, three managed orders, one
                    // of which has no selections, give a count of 2.
                    order = new Order(store, managedOrder);
                    if (order.getSelections() != null && !order.getSelections().isEmpty()) {
                        this.pendingOrdersCount++;
                    }
                }
            }
            // These two values are read after the lock is released, so they are not part of the
            // same locked snapshot as the pending count.
            this.bumpedOrdersCount = kvdManager.getBumpedOrdersCount();
            this.averageTimePerOrder = kvdManager.getAverageTimePerOrder();
        }
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setPendingOrdersCount(mappingFactory.getInteger(map, "pendingOrdersCount"));
        setBumpedOrdersCount(mappingFactory.getInteger(map, "bumpedOrdersCount"));
        setAverageTimePerOrder(mappingFactory.getLong(map, "averageTimePerOrder"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean b) {
        Map map = super.write(mappingFactory, b);
        mappingFactory.put(map, "pendingOrdersCount", getPendingOrdersCount());
        mappingFactory.put(map, "bumpedOrdersCount", getBumpedOrdersCount());
        mappingFactory.put(map, "averageTimePerOrder", getAverageTimePerOrder());
        return map;
    }

    public int getPendingOrdersCount() {
        return pendingOrdersCount;
    }

    public void setPendingOrdersCount(int pendingOrdersCount) {
        this.pendingOrdersCount = pendingOrdersCount;
    }

    public int getBumpedOrdersCount() {
        return bumpedOrdersCount;
    }

    public void setBumpedOrdersCount(int bumpedOrdersCount) {
        this.bumpedOrdersCount = bumpedOrdersCount;
    }

    public long getAverageTimePerOrder() {
        return averageTimePerOrder;
    }

    public void setAverageTimePerOrder(long averageTimePerOrder) {
        this.averageTimePerOrder = averageTimePerOrder;
    }
}
