/*
 * Wraps a single Order so it can travel through MappingFactory maps under the key order. The
 * nested encoding is left to the order's own write, and read rebuilds the order with
 * mappingFactory.create.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class KVDOrderChange extends MappableAdapter {
    protected Order order;
    
    public KVDOrderChange() {
    }
    
    public KVDOrderChange(Order order) {
        super();
        this.order = order;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // A missing order key leaves the current order as it was rather than clearing it.
        if( map.get("order") != null ) {
            order = mappingFactory.create(Order.class, (Map)map.get("order"));
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean full) {
        Map map = super.write(mappingFactory, full);
        // With no order set, the map carries only what the superclass writes, and the full flag is
        // passed on to the order's write.
        if( getOrder() != null ) {
            map.put("order", getOrder().write(mappingFactory, full));
        }
        return map;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
}
