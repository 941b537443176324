/*
 * Summarises a touchscreen CustomerOrder as a flat record: an id prefixed with "RID-", a name,
 * tax, totals including gratuity, a creation date and a list of NosherItem lines. The converting
 * constructor turns each active selection into a line priced per unit and each discount into a
 * single negative line. read() and write() move the same fields through a map, nesting each item's
 * own map under "items".
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.CustomerOrderDiscount;
import com.selnoto.MainSelection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class NosherOrder extends MappableAdapter {
    protected String id;
    protected String name;
    protected long tax;
    protected long total;
    protected long paid;
    protected Date created;
    /**
     * Null until at least one line is added; with no selections and no discounts it stays null and
     * write() omits "items".
     */
    protected ArrayList<NosherItem> items;
    
    public NosherOrder(){   
    }
    
    public NosherOrder(final CustomerOrder customerOrder){
        // A null order leaves every field at its default: null strings and date, zero amounts and
        // no items.
        if (customerOrder != null) {
            final long gratuitySuggested = customerOrder.getGratuitySuggested();
            final long gratuity = customerOrder.getGratuity();
            // The remote id is appended to the prefix by string concatenation, so a remote id of
            // 42 gives "RID-42" and a null one gives "RID-null".
            id = "RID-"+customerOrder.getRemoteId();
            name = customerOrder.getName();
            tax = customerOrder.getTax();
            // Suggested gratuity is added to the total while getGratuity is added to paid; for
            // example, a total of 2000 plus a suggested 300 gives 2300.
            total = customerOrder.getTotal() + gratuitySuggested;
            paid = customerOrder.getAmountPaid() + gratuity;
            created = customerOrder.getDateCreated();

            for (final MainSelection activeSelection : customerOrder.getActiveSelections()) {
                final NosherItem item = new NosherItem();
                if (items == null) {
                    items = new ArrayList<NosherItem>();
                }
                item.setName(activeSelection.getName());
                item.setQuantity(activeSelection.getQuantity());
                // Charge is divided by quantity in integer arithmetic, so a charge of 1000 over a
                // quantity of 3 gives a unit price of 333 and drops the remainder. A quantity of
                // zero throws ArithmeticException.
                item.setPrice(activeSelection.getCharge() / activeSelection.getQuantity());
                items.add(item);
            }
            for (final CustomerOrderDiscount discount : customerOrder.getDiscounts()) {
                final NosherItem item = new NosherItem();
                if (items == null) {
                    items = new ArrayList<NosherItem>();
                }
                item.setName(discount.getName());
                item.setQuantity(1);
                // Each discount becomes one line with quantity 1 and its amount negated, so a 250
                // discount shows as a price of -250.
                item.setPrice(-discount.getAmount());
                items.add(item);
            }
        }
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getString(map, "id"));
        setName(factory.getString(map, "name"));
        // The amounts are unboxed with longValue(), so a missing tax, total or paid throws
        // NullPointerException.
        setTax(factory.getLong(map, "tax").longValue());
        setTotal(factory.getLong(map, "total").longValue());
        setPaid(factory.getLong(map, "paid").longValue());
        setCreated(factory.getDate(map, "created"));
        if (map.get("items") != null) {
            final ArrayList<NosherItem> nosherItemList = new ArrayList<NosherItem>();
            // The items value must be an ArrayList of maps; any other List implementation fails
            // the cast with ClassCastException.
            final ArrayList nosherItemsIN = (ArrayList)map.get("items");
            for (final Object nosherItemIN : nosherItemsIN) {
                final NosherItem nosherItem = (NosherItem)factory.create(NosherItem.class, (Map)nosherItemIN);
                nosherItemList.add(nosherItem);
            }
            setItems(nosherItemList);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean identifyOwner) {
        Map map = super.write(factory, identifyOwner);
        factory.put(map, "id", getId());
        factory.put(map, "name", getName());
        factory.put(map, "tax", getTax());
        factory.put(map, "total", getTotal());
        factory.put(map, "paid", getPaid());
        factory.put(map, "created", getCreated());
        if (items != null && !items.isEmpty()) {
            final ArrayList list = new ArrayList();
            map.put("items", list);
            for (final NosherItem item : items) {
                list.add(item.write(factory, identifyOwner));
            }
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public long getTax() {
        return tax;
    }

    public void setTax(long tax) {
        this.tax = tax;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getPaid() {
        return paid;
    }

    public void setPaid(long paid) {
        this.paid = paid;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public ArrayList<NosherItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<NosherItem> items) {
        this.items = items;
    }
}
