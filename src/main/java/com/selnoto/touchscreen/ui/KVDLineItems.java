/*
 * Packages kitchen display line items with item counts and summaries so they can be written to and
 * read back from a map through MappingFactory. The constructor derives the pending count from the
 * supplied items, takes the total count and the average time from the kitchen display held by the
 * KVD manager, and fetches summary items from KVDRest for the given store and status. read and
 * write mirror each other on the keys totalItemCount, pendingItemCount, averageTimePerItem,
 * lineItems and summaryItems, and each nested element is handled by its own write or by
 * mappingFactory.create.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.rest.internal.ui.KVDRest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KVDLineItems extends MappableAdapter {
    protected int pendingItemCount;
    protected int totalItemCount;
    protected List<KVDLineItem> lineItems;
    protected List<KVDSummaryItem> summaryItems;
    protected long averageTimePerItem;

    /**
     * Expects a non-null item list and a KVD manager with a kitchen display. The list is kept by
     * reference, not copied, so later changes to it show up here but do not update
     * pendingItemCount.
     */
    public KVDLineItems(Store store, KVDManager.KVDAnnouncerStatus status,  List<KVDLineItem> lineitems, boolean server) {
        KVDManager kvdManager = Manager.getKVDManager();
        for (KVDLineItem kvdLineItem : lineitems) {
            // The count starts at the int default of zero and adds quantity minus voided for each
            // item; e.g. items of quantity 3 with 1 voided and quantity 2 with none voided give 2
            // + 2 = 4.
            this.pendingItemCount += kvdLineItem.getQuantity() - kvdLineItem.getVoided();
        }
        // The total and the average come from the kitchen display as a whole, not from the
        // supplied list, so the total need not match the pending count.
        this.totalItemCount = kvdManager.getKitchenDisplay().getTotalItemCount();
        this.lineItems = lineitems;
        this.summaryItems = KVDRest.getKVDSummaryItems(store, status, server);
        this.averageTimePerItem = kvdManager.getKitchenDisplay().getAverageTimePerItem();
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setTotalItemCount(mappingFactory.getInteger(map, "totalItemCount"));
        setPendingItemCount(mappingFactory.getInteger(map, "pendingItemCount"));
        setAverageTimePerItem(mappingFactory.getLong(map, "averageTimePerItem"));
        // When a key is absent, the list keeps whatever it held before, whether set by the
        // constructor or by a setter.
        if (map.get("lineItems") != null) {
            // Elements are rebuilt through mappingFactory.create.
            lineItems = new ArrayList<KVDLineItem>();
            for (Object o : (List)map.get("lineItems")) {
                lineItems.add(mappingFactory.create(KVDLineItem.class, (Map) o));
            }
        }
        if (map.get("summaryItems") != null) {
            summaryItems = new ArrayList<KVDSummaryItem>();
            for (Object o : (List)map.get("summaryItems")) {
                summaryItems.add(mappingFactory.create(KVDSummaryItem.class, (Map) o));
            }
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean b) {
        Map map = super.write(mappingFactory, b);
        mappingFactory.put(map, "totalItemCount", getTotalItemCount());
        mappingFactory.put(map, "pendingItemCount", getPendingItemCount());
        mappingFactory.put(map, "averageTimePerItem", getAverageTimePerItem());

        // A null or empty list writes no key, so reading that map back leaves the reader's own
        // list unchanged. The flag b is passed on to every element's write.
        if (getLineItems() != null && !getLineItems().isEmpty()) {
            List list = new ArrayList();
            map.put("lineItems", list);
            for (KVDLineItem kvdLineItem : getLineItems()) {
                list.add(kvdLineItem.write(mappingFactory, b));
            }
        }

        // Summary items follow the same rule, so a map can carry line items without summaries or
        // the other way round.
        if (getSummaryItems() != null && !getSummaryItems().isEmpty()) {
            List summary = new ArrayList();
            map.put("summaryItems", summary);
            for (KVDSummaryItem s : getSummaryItems()) {
                summary.add(s.write(mappingFactory, b));
            }
        }
        return map;
    }

    public int getTotalItemCount() {
        return totalItemCount;
    }

    public void setTotalItemCount(int totalItemCount) {
        this.totalItemCount = totalItemCount;
    }

    public int getPendingItemCount() {
        return pendingItemCount;
    }

    public void setPendingItemCount(int pendingItemCount) {
        this.pendingItemCount = pendingItemCount;
    }

    public long getAverageTimePerItem() {
        return averageTimePerItem;
    }

    public void setAverageTimePerItem(long averageTimePerItem) {
        this.averageTimePerItem = averageTimePerItem;
    }

    public List<KVDLineItem> getLineItems() {
        return lineItems;
    }

    public void setLineItems(List<KVDLineItem> lineItems) {
        this.lineItems = lineItems;
    }

    public List<KVDSummaryItem> getSummaryItems() {
        return summaryItems;
    }

    public void setSummaryItems(List<KVDSummaryItem> summaryItems) {
        this.summaryItems = summaryItems;
    }
}
