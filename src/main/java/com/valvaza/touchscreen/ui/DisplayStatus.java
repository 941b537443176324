/*
 * Wraps a Status so that it can be written through MappingFactory, nesting the status under the
 * "status" key only when one is set. It overrides write but has no read override of its own.
 */
package com.valvaza.touchscreen.ui;

import com.torberix.db.MappableAdapter;
import com.torberix.db.MappingFactory;
import com.torberix.util.Status;

import java.util.Map;

public class DisplayStatus extends MappableAdapter {

    protected Status status;

    public DisplayStatus() {
    }

    public DisplayStatus(Status status) {
        setStatus(status);
    }

    /**
     * A null status omits the "status" key entirely instead of writing a null entry.
     */
    public Map write(MappingFactory mf, boolean full) {
        Map contents = super.write(mf, full);
        if (getStatus() != null) {
            contents.put("status", getStatus().write(mf, full));
        }
        return contents;
    }

    /**
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(Status status) {
        this.status = status;
    }
}
