/*
 * Holds six menu sections, each a list of Mappable entries, plus seatView and courseView flags,
 * and maps them to and from MappingFactory maps. The sections are newOrder, batch, reports, tools,
 * setup and main. For each section, read rebuilds it from the list stored under the key of the
 * same name, and empties it when that key is missing. write emits a section only when it is
 * non-empty, so a section that was empty when written comes back empty after reading. Elements are
 * written through the static Mappable.write and rebuilt with mappingFactory.create, asking for
 * Mappable as the type.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MainMenu extends MappableAdapter {
    
    /**
     * Sections start as empty lists, which write relies on when it calls isEmpty on each field
     * directly.
     */
    protected ArrayList<Mappable> newOrder = new ArrayList<Mappable>();
    protected ArrayList<Mappable> batch = new ArrayList<Mappable>();
    protected ArrayList<Mappable> reports = new ArrayList<Mappable>();
    protected ArrayList<Mappable> tools = new ArrayList<Mappable>();
    protected ArrayList<Mappable> setup = new ArrayList<Mappable>();
    protected ArrayList<Mappable> main = new ArrayList<Mappable>();
    /**
     * Both flags default to false and stay that way until a setter or read changes them.
     */
    protected boolean seatView = false;
    protected boolean courseView = false;

    public MainMenu() {
    }

    /**
     * Unlike the KVD classes, a missing key here empties its section rather than leaving it as it
     * was, so no section keeps entries from before read. The flags are read first; the sections
     * then follow in the same order that write uses.
     */
    @Override
    @SuppressWarnings("all")
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setSeatView(mappingFactory.getBoolean(map, "seatView"));
        setCourseView(mappingFactory.getBoolean(map, "courseView"));
        // The value must be an ArrayList whose elements are maps; any other List type fails the
        // cast and read throws.
        if (map.get("newOrder") != null) {
            ArrayList<Mappable> menu = new ArrayList();
            Iterator i = ((ArrayList) map.get("newOrder")).iterator();
            while(i.hasNext()) {
                menu.add(mappingFactory.create(Mappable.class, (Map) i.next()));
            }
            // A new list replaces the field, so a list obtained earlier from getNewOrder keeps its
            // old entries.
            setNewOrder(menu);
        } else {
            // clear empties the existing list in place, so any reference obtained earlier from the
            // getter also becomes empty.
            this.newOrder.clear();
        }
        if (map.get("batch") != null) {
            ArrayList<Mappable> menu = new ArrayList();
            Iterator i = ((ArrayList) map.get("batch")).iterator();
            while(i.hasNext()) {
                menu.add(mappingFactory.create(Mappable.class, (Map) i.next()));
            }
            setBatch(menu);
        } else {
            this.batch.clear();
        }
        if (map.get("reports") != null) {
            ArrayList<Mappable> menu = new ArrayList();
            Iterator i = ((ArrayList) map.get("reports")).iterator();
            while(i.hasNext()) {
                menu.add(mappingFactory.create(Mappable.class, (Map) i.next()));
            }
            setReports(menu);
        } else {
            this.reports.clear();
        }
        if (map.get("tools") != null) {
            ArrayList<Mappable> menu = new ArrayList();
            Iterator i = ((ArrayList) map.get("tools")).iterator();
            while(i.hasNext()) {
                menu.add(mappingFactory.create(Mappable.class, (Map) i.next()));
            }
            setTools(menu);
        } else {
            this.tools.clear();
        }
        if (map.get("setup") != null) {
            ArrayList<Mappable> menu = new ArrayList();
            Iterator i = ((ArrayList) map.get("setup")).iterator();
            while(i.hasNext()) {
                menu.add(mappingFactory.create(Mappable.class, (Map) i.next()));
            }
            setSetup(menu);
        } else {
            this.setup.clear();
        }
        // The main section follows the same pattern as the others: it is rebuilt into a new list
        // when present and cleared in place when absent.
        if (map.get("main") != null) {
            ArrayList<Mappable> menu = new ArrayList();
            Iterator i = ((ArrayList) map.get("main")).iterator();
            while(i.hasNext()) {
                menu.add(mappingFactory.create(Mappable.class, (Map) i.next()));
            }
            setMain(menu);
        } else {
            this.main.clear();
        }
    }

    /**
     * Empty sections are skipped, while both flags are always written after the sections; the flag
     * b is not passed to Mappable.write.
     */
    @Override
    @SuppressWarnings("all")
    public Map write(MappingFactory mappingFactory, boolean b) {
        Map map = super.write(mappingFactory, b);
        // No key is written for an empty section, and read treats a missing key by clearing that
        // section, so the round trip keeps it empty.
        if(!newOrder.isEmpty()) {
            map.put("newOrder", Mappable.write(mappingFactory, getNewOrder()));
        }
        if(!batch.isEmpty()) {
            map.put("batch", Mappable.write(mappingFactory, getBatch()));
        }
        if(!reports.isEmpty()) {
            map.put("reports", Mappable.write(mappingFactory, getReports()));
        }
        if(!tools.isEmpty()) {
            map.put("tools", Mappable.write(mappingFactory, getTools()));
        }
        if(!setup.isEmpty()) {
            map.put("setup", Mappable.write(mappingFactory, getSetup()));
        }
        if(!main.isEmpty()) {
            map.put("main", Mappable.write(mappingFactory, getMain()));
        }
        mappingFactory.put(map, "seatView", isSeatView());
        mappingFactory.put(map, "courseView", isCourseView());
        return map;
    }

    public ArrayList<Mappable> getNewOrder() {
        return newOrder;
    }

    public void setNewOrder(ArrayList<Mappable> newOrder) {
        this.newOrder = newOrder;
    }

    public ArrayList<Mappable> getBatch() {
        return batch;
    }

    public void setBatch(ArrayList<Mappable> batch) {
        this.batch = batch;
    }

    public ArrayList<Mappable> getReports() {
        return reports;
    }

    public void setReports(ArrayList<Mappable> reports) {
        this.reports = reports;
    }

    public ArrayList<Mappable> getTools() {
        return tools;
    }

    public void setTools(ArrayList<Mappable> tools) {
        this.tools = tools;
    }

    public ArrayList<Mappable> getSetup() {
        return setup;
    }

    public void setSetup(ArrayList<Mappable> setup) {
        this.setup = setup;
    }

    public ArrayList<Mappable> getMain() {
        return main;
    }

    public void setMain(ArrayList<Mappable> main) {
        this.main = main;
    }

    public boolean isSeatView() {
        return seatView;
    }

    public void setSeatView(boolean seatView) {
        this.seatView = seatView;
    }

    public boolean isCourseView() {
        return courseView;
    }

    public void setCourseView(boolean courseView) {
        this.courseView = courseView;
    }
    
}
