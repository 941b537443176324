/*
 * A mapped merchant record holding an id and the last batch and reference numbers, read from and
 * written to a map under the keys mid, lastBatch and lastReference.
 */
package com.selnoto.host;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Merchant extends MappableAdapter {
    protected String mid;

    /**
     * These are Integer rather than int, so they can stay null when no value has been set.
     */
    protected Integer lastBatch;

    protected Integer lastReference;

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setMid(factory.getString(map, "mid"));
        setLastBatch(factory.getInteger(map, "lastBatch"));
        setLastReference(factory.getInteger(map, "lastReference"));
    }

    /**
     * Writes the same three keys that read uses, so the map it returns can be read back into an
     * equal set of values.
     */
    public Map write(MappingFactory factory, boolean useId) {
        Map map = super.write(factory, useId);
        factory.put(map, "mid", getMid());
        factory.put(map, "lastBatch", getLastBatch());
        factory.put(map, "lastReference", getLastReference());
        return map;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public Integer getLastBatch() {
        return lastBatch;
    }

    public void setLastBatch(Integer lastBatch) {
        this.lastBatch = lastBatch;
    }

    public Integer getLastReference() {
        return lastReference;
    }

    public void setLastReference(Integer lastReference) {
        this.lastReference = lastReference;
    }

}
