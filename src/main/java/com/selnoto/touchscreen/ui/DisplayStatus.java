/*
 * Wraps a Status so it can be sent as a mapped object, with the status's own map nested under the
 * "status" key.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.Status;

import java.util.Map;

public class DisplayStatus extends MappableAdapter {

    protected Status status;

    public DisplayStatus() {}

    public DisplayStatus(Status status) {
        this.status = status;
    }

    /**
     * Leaves "status" out of the map when no status is set.
     */
    public Map write(MappingFactory f, boolean deep) {
        Map m = super.write(f, deep);
        if(getStatus()!=null) {
            m.put("status",getStatus().write(f, deep));
        }
        return m;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
