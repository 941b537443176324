/*
 * An Item that keeps an ordered list of default SideItems together with a sideCount, which add and
 * setSideCount keep at least as large as that list. read reconciles the list with the side ids
 * stored in the mapping, and write saves the list back as ids. add and remove register or
 * unregister this item as a delete-veto listener on each side's serializer. That registration is
 * what lets deleting veto the removal of a listed side, and deleted unregisters every side when
 * this item itself is deleted.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An item that claims to be the entree in a meal
 *
 */
public class MainItem extends Item implements DeleteVetoListener {
    /**
     * Order matters: moveTo rearranges this list, and write stores the ids in this order.
     */
    protected Vector<SideItem> defaultSides = new Vector();

    @Override
    public void read(MappingFactory mapingFactory, Map map) throws Exception {
        super.read(mapingFactory, map);
        
        // Any exception from reading or applying sideCount is ignored and the old count is kept.
        // The count is applied before the sides are reconciled, so with three current sides, a
        // stored count of 2 with two stored sides is rejected and the count stays 3.
        try {
            setSideCount(mapingFactory.getInteger(map, "sideCount"));
        } catch (Exception e) {
            // ignore error
        }
        
        List<String> sides = (map.get("defaultSides") == null ? new ArrayList() : (List)map.get("defaultSides"));

        // Removals are collected first and applied after the loop, because removing from the
        // Vector while iterating it would make the iterator throw ConcurrentModificationException.
        ArrayList<SideItem> toRemove = new ArrayList();
        for(SideItem t : defaultSides) {
            if (!(sides.contains(Long.toString(t.getId())))) {
                toRemove.add(t);
            }
        }

        for(SideItem t : toRemove) {
            remove(t);
        }
        
        // Every stored id is passed to add, which skips sides already present, so only new sides
        // are appended. Ids are resolved against the mapping's @url, and a null result is ignored
        // by add.
        for (String tax : sides) {
            add(mapingFactory.get(SideItem.class, tax, mapingFactory.getString(map, "@url")));
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean bln) {
        Map map = super.write(mappingFactory, bln);
        if (!defaultSides.isEmpty()) {
            ArrayList sides = new ArrayList();
            map.put("defaultSides", sides);
            for(SideItem item : defaultSides) {
                sides.add(Long.toString(item.getId()));
            }
        }
        return map;
    }

    public synchronized void add(SideItem item) {
        if (item != null && !defaultSides.contains(item)) {
            defaultSides.addElement(item);
            // Adding past sideCount raises the count to the list size; for example, sideCount 2
            // plus a third side gives 3.
            if (defaultSides.size() > sideCount) {
                sideCount = defaultSides.size();
            }
            // This registration is what makes deleting get called when a listed side is about to
            // be deleted.
            item.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void remove(SideItem item) {
        if (defaultSides.remove(item)) {
            // Unregistering here means a side that has left the list can be deleted without a veto
            // from this item.
            item.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    public boolean contains(SideItem item) {
        return defaultSides.contains(item);
    } 

    public int indexOf(SideItem item) {
        return defaultSides.indexOf(item);
    } 

    public int indexOf(SideItem item, int index) {
        return defaultSides.indexOf(item, index);
    } 

    public synchronized void moveTo(SideItem item, int index) {
        if (index >= 0) {
            int oldIndex = indexOf(item);
              if (oldIndex != -1 && oldIndex != index) {
                if (defaultSides.remove(item)) {
                    // After the removal the list is one shorter, so an index past its end appends
                    // the side. For example, with four sides, moving the first to index 4 puts it
                    // last. Negative indexes and sides not in the list are ignored.
                    if (index > defaultSides.size()) {
                        defaultSides.addElement(item);
                    } else {
                        defaultSides.insertElementAt(item, index);
                    }
                    updated = true;
                }
            }
        }
    }

    public void setSideCount(int sideCount) throws Exception {
        // Lowering the count below the number of default sides is refused with a localized error,
        // so sides must be removed first. An equal or larger count is accepted and sets updated.
        if (sideCount < defaultSides.size()) {
            throw new Exception(Selnoto.getResourceBundle().getString("MAINITEM_REMOVED_SIDES_B4_DECREM"));
        }
        this.sideCount = sideCount;
        updated = true;
    }

    public int getDefaultSideCount() {
        return defaultSides.size();
    }

    public Enumeration getDefaultSides() {
        return defaultSides.elements();
    }

    /**
     * Called after an object has been deleted by the store.
     *
     * @param event An event containing the object that generated the
     * event.
     */
    @Override
    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            // Listeners are removed from each side before the list is cleared; the superclass then
            // completes the deletion.
            Enumeration sides = defaultSides.elements();
            while (sides.hasMoreElements()) {
                ((SideItem)sides.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            defaultSides.removeAllElements();
        }
        super.deleted(event);
    }

    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        Object source = event.getSource();
        // The superclass check runs first, so its veto is thrown before the side-item check below.
        super.deleting(event);
        if (source instanceof SideItem && defaultSides.contains((SideItem) source)){
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MAINITEM_SIDEITEM_X_IS_PART_OF_MAINITEM_Y", new String[] {((SideItem) source).getName(), getName()}));
        }
    }
}
