/*
 * A request that carries a single token string under the "token" key, in addition to whatever the
 * parent request maps.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Token extends WineRestRequest {

    protected String token;

    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);
        setToken((String) factory.getString(m, "token"));
    }

    public Map write(MappingFactory factory, boolean initialize) {
        Map<String, Object> m = super.write(factory, initialize);
        factory.put(m, "token", getToken());
        return m;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
