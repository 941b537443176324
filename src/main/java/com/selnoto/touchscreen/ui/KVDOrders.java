/*
 * Bundles a list of orders with order statistics for transfer through MappingFactory maps. The
 * constructor takes the pending count straight from the size of the list and the bumped count and
 * average time from the KVD manager. read and write mirror each other on pendingOrdersCount,
 * bumpedOrdersCount, averageTimePerOrder and orders. Each order is written by its own write and
 * rebuilt by mappingFactory.create.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KVDOrders extends MappableAdapter {

    protected int pendingOrdersCount;
    protected int bumpedOrdersCount;
    protected long averageTimePerOrder;
    protected List<Order> orders;

    /**
     * Expects a non-null list and a KVD manager. Unlike KVDOrderStats, every order in the list
     * counts as pending whether or not it has selections; e.g. a list of five orders gives a
     * pending count of 5. The list is kept by reference.
     */
    public KVDOrders(List<Order> orders) {
        KVDManager kvdManager = Manager.getKVDManager();
        this.pendingOrdersCount = orders.size();
        this.bumpedOrdersCount = kvdManager.getBumpedOrdersCount();
        this.averageTimePerOrder = kvdManager.getAverageTimePerOrder();
        this.orders = orders;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setPendingOrdersCount(mappingFactory.getInteger(map, "pendingOrdersCount"));
        setBumpedOrdersCount(mappingFactory.getInteger(map, "bumpedOrdersCount"));
        setAverageTimePerOrder(mappingFactory.getLong(map, "averageTimePerOrder"));
        // An absent orders key keeps whatever list was held before.
        if (map.get("orders") != null) {
            // Elements are rebuilt through mappingFactory.create.
            orders = new ArrayList<Order>();
            for (Object o : (List)map.get("orders")) {
                orders.add(mappingFactory.create(Order.class, (Map) o));
            }
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean b) {
        Map map = super.write(mappingFactory, b);
        // The pending count is written from the field, not from the current list, so after
        // setOrders the count and the list can differ.
        mappingFactory.put(map, "pendingOrdersCount", getPendingOrdersCount());
        mappingFactory.put(map, "bumpedOrdersCount", getBumpedOrdersCount());
        mappingFactory.put(map, "averageTimePerOrder", getAverageTimePerOrder());

        // A null or empty list writes no orders key, while all three counts are still written.
        if (getOrders() != null && !getOrders().isEmpty()) {
            List list = new ArrayList();
            map.put("orders", list);
            for (Order order : getOrders()) {
                list.add(order.write(mappingFactory, b));
            }
        }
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

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }
}
