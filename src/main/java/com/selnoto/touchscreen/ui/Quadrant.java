/*
 * One screen quadrant that shows either a URL or an order, with an optional percentage. read and
 * write carry the order as a nested map built by Order's own read and write.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 *	Quadrant Wrapper Class.
 */
public class Quadrant extends MappableAdapter {
    private String URL;
    private Order order;
    /**
     * Null means no percentage; setPercentage also turns -1 into null.
     */
    private Integer percentage;

    public Quadrant() {        
    }

    public Quadrant(String url) {
        this.URL = url;
    }
    
    public Quadrant(Order order) {
        this.order = order;
    }

    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setURL(factory.getString(o, "URL"));
        setPercentage(factory.getInteger(o, "percentage"));
        // instanceof is false for a missing or non-map value, so in that case the order keeps its
        // previous value.
        if (o.get("order") instanceof Map) {
            setOrder(factory.create(Order.class, (Map) o.get("order")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean full) {
        Map o = super.write(factory, full);
        factory.put(o, "URL", getURL());
        factory.put(o, "percentage", getPercentage());
        if (getOrder() != null) {
            o.put("order", getOrder().write(factory, full));
        }
        return o;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public Integer getPercentage() {
        return percentage;
    }

    public void setPercentage(Integer percentage) {
        // Both null and -1 are stored as null, while 0 and any other value are kept. The null
        // check must come first, because comparing with -1 unboxes the Integer.
        this.percentage = percentage == null || percentage == -1 ? null : percentage;
    }
}
