/*
 * Carries a kitchen instruction and converts it to and from MappingFactory maps. It holds a bold
 * flag, a list of instruction strings and a list of printer ids. Printer ids are Long values in
 * memory but are written as strings, and read turns each string back into a long with
 * Long.parseLong.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KitchenInstruction extends MappableAdapter {
    protected boolean bold;
    protected List<String> instructions;
    protected List<Long> printers;

    public KitchenInstruction() {
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setBold(mappingFactory.getBoolean(map, "bold"));
        if (map.get("instructions") != null) {
            // The instruction list is copied into a new ArrayList rather than keeping the map's
            // own list.
            setInstructions(new ArrayList<String>((List)map.get("instructions")));
        }
        if (map.get("printers") != null) {
            // The new list is set on the object before it is filled. Each element must be a String
            // holding a decimal long, e.g. "12" becomes 12L; any other element makes read throw,
            // and by then printers already holds the entries added so far.
            ArrayList printers = new ArrayList();
            setPrinters(printers);
            Iterator iterator = ((List)map.get("printers")).iterator();

            while(iterator.hasNext()) {
                String id = (String)iterator.next();
                printers.add(Long.parseLong(id));
            }
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean b) {
        Map map = super.write(mappingFactory, b);
        mappingFactory.put(map, "bold", this.isBold());
        // A null or empty list is left out of the map, and read then leaves the matching field
        // unchanged. The bold flag is always written.
        if (this.instructions != null && !this.instructions.isEmpty()) {
            map.put("instructions", new ArrayList(this.instructions));
        }

        if (this.printers != null && !this.printers.isEmpty()) {
            List list = new ArrayList();
            map.put("printers", list);
            Iterator iterator = this.printers.iterator();

            while(iterator.hasNext()) {
                Long id = (Long)iterator.next();
                // Each id is written as its decimal string, the form that read expects.
                list.add(id.toString());
            }
        }

        return map;
    }

    public List<String> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<String> instructions) {
        this.instructions = instructions;
    }

    public List<Long> getPrinters() {
        return printers;
    }

    public void setPrinters(List<Long> printers) {
        this.printers = printers;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
