/*
 * Connection request that adds a remote URL and a store id to whatever Token maps. Read and write
 * call Token first and then handle these two string keys.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Connect extends Token {

    protected String remoteUrl;
    protected String storeId;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        // Both values come through f.getString and are stored without checks, so an absent key
        // yields whatever the factory returns for it.
        setRemoteUrl(f.getString(m, "remoteUrl"));
        setStoreId(f.getString(m, "storeId"));
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        // Both keys are always passed to f.put, even when a field is null.
        f.put(m, "remoteUrl", getRemoteUrl());
        f.put(m, "storeId", getStoreId());
        return m;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

}
