/*
 * Writes a menu holding a list of tools and a list of order types into a map. It starts from the
 * base adapter's map and adds each list only when that list has entries. It defines no read step
 * of its own, so reading relies entirely on the inherited adapter.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class ToolsMenu extends MappableAdapter {
    /**
     * Written under the key tools through Mappable.write. Setters replace the whole list reference
     * rather than copying it.
     */
    protected ArrayList<Mappable> tools = new ArrayList<>();
    protected ArrayList<Mappable> orderTypes = new ArrayList<>();

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        // An empty list leaves its key out entirely, so a reader sees no tools key at all rather
        // than an empty list.
        if(!tools.isEmpty()) {
            m.put("tools", Mappable.write(f, getTools()));
        }
        if(!orderTypes.isEmpty()) {
            m.put("orderTypes", Mappable.write(f, getOrderTypes()));
        }
        return m;
    }

    public ArrayList<Mappable> getTools() {
        return tools;
    }

    public void setTools(ArrayList<Mappable> tools) {
        this.tools = tools;
    }

    public ArrayList<Mappable> getOrderTypes() {
        return orderTypes;
    }

    public void setOrderTypes(ArrayList<Mappable> orderTypes) {
        this.orderTypes = orderTypes;
    }
}
