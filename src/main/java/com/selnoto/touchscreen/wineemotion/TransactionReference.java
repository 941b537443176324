package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * The reference a recharge returns. Its id is the transaction id that the recharge order is
 * looked up by.
 */
public class TransactionReference extends MappableAdapter {

    protected String id;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        setId(f.getString(m, "id"));
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        f.put(m, "id", getId());
        return m;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
