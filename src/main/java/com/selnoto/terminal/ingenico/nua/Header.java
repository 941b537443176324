/*
 * Holds a flow_id and an endpoint string for a Message and copies them to and from a Map under
 * keys of the same names.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Header extends MappableAdapter {
    
    protected String flow_id;
    protected String endpoint;

    /**
     * Message calls this when its data has a non-null header entry.
     */
    public void read(MappingFactory mf, Map data) throws Exception {
        setFlow_id(mf.getString(data, "flow_id"));
        setEndpoint(mf.getString(data, "endpoint"));
    }

    /**
     * Both keys are passed to the factory's put whether or not their values are null.
     */
    public Map write(MappingFactory mf, boolean shallow) {
        Map m = new HashMap();
        mf.put(m, "flow_id", getFlow_id());
        mf.put(m, "endpoint", getEndpoint());
        return m;
    }

    /**
     * @return the flow_id
     */
    public String getFlow_id() {
        return flow_id;
    }

    /**
     * @param flow_id the flow_id to set
     */
    public void setFlow_id(String flow_id) {
        this.flow_id = flow_id;
    }

    /**
     * @return the endpoint
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * @param endpoint the endpoint to set
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

}
