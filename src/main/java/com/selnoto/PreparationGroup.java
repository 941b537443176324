/*
 * Keeps an ordered set of Preparations, each wrapped in a PreparationGroupPreparation, along with
 * min and max allowed counts, a store-wide flag, an optional OLO name and optional colors. read()
 * reconciles the in-memory list with the id list in a MappingFactory map, and write() emits the
 * ids back in their current order. While a preparation is a member, the group is registered as a
 * delete-veto listener on that preparation's serializer, so deleting the preparation is refused.
 * add, remove and deleted keep that registration paired with membership. A written event for the
 * group marks every wrapper as serialized, and isNew reports that flag.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A hierarchy that defines a logical grouping of Preparations that can be selected
 * by one option such as size (Large, Medium, Small).
 */
public class PreparationGroup extends SerializableAdapter implements DeleteVetoListener {
    /**
     * Null means there is no separate OLO name, and getOloName then falls back to the group name.
     */
    protected String oloName = null;

    /**
     * Selection limits; both default to 1, and the setters accept any value.
     */
    protected int maxAllowed = 1;
    protected int minAllowed = 1;
    protected boolean storeWide = false;
    /**
     * Order matters: write() emits ids in this order, and read() rebuilds the order to match the
     * map.
     */
    protected Vector<PreparationGroupPreparation> preparations = new Vector<PreparationGroupPreparation>();
    /**
     * -1 is the sentinel for no color; hasBackgroundColor and hasFontColor test against it.
     */
    protected int backgroundColor = -1;
    protected int fontColor = -1;

    public PreparationGroup() {
        super();
    }

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setOloName(factory.getString(map, "oloName"));
        setMaxAllowed(factory.getInteger(map, "maxAllowed"));
        setMinAllowed(factory.getInteger(map, "minAllowed"));
        setStoreWide(factory.getBoolean(map, "storeWide"));
        setBackgroundColor(factory.getInteger(map, "backgroundColor"));
        setFontColor(factory.getInteger(map, "fontColor"));

        // A missing "preparations" key counts as an empty list, so every current member is removed
        // below; write() omits the key for an empty group, so the round trip still holds.
        List list = (map.get("preparations") == null ? new ArrayList() : (List)map.get("preparations"));


        // Members to drop are collected first and removed afterwards, because removing from the
        // Vector while the enhanced for loop walks it would throw ConcurrentModificationException.
        ArrayList preparationsToRemove = new ArrayList();
        for (PreparationGroupPreparation pgp : preparations) {
            if (!list.contains(Long.toString(pgp.preparation.getId()))) {
                preparationsToRemove.add(pgp.preparation);
            }
        }

        for (Preparation preparation : (ArrayList<Preparation>)preparationsToRemove) {
            // remove() runs before factory.delete so the group no longer contains the preparation,
            // which deleting() would otherwise refuse.
            remove(preparation);
            if (!list.contains(preparation.getId())) {
                try {
                    // The exception is swallowed so the remaining removals and the re-adding loop
                    // below still run; either way the preparation stays out of the group.
                    factory.delete(preparation);
                } catch(Exception ioe) {
                    // A failed delete is ignored
                }
            }
        }
        // Each id is resolved through the factory using the map's "@url". add() skips ones already
        // present, then moveTo() places each at position i, so the final order follows the list.
        // Example: members [B, A] and list ["A", "B"]: at i=0 A sits at index 1, is removed and
        // inserted at 0, giving [A, B]; at i=1 B is already in place.
        int i = 0;
        for (Iterator it = list.iterator(); it.hasNext();) {
            Preparation preparation = factory.get(Preparation.class,  (String)it.next(), factory.getString(map, "@url"));
            add(preparation);
            moveTo(preparation, i);
            i++;
        }
    }

    public Map write(MappingFactory factory, boolean local) {
        Map map = super.write(factory, local);
        factory.put(map, "oloName", getOloName());
        factory.put(map, "maxAllowed", getMaxAllowed());
        factory.put(map, "minAllowed", getMinAllowed());
        factory.put(map, "storeWide", isStoreWide());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "fontColor", getFontColor());

        if (!preparations.isEmpty()){
            ArrayList list = new ArrayList();
            map.put("preparations", list);
            for (PreparationGroupPreparation pgp : preparations) {
                list.add(Long.toString(pgp.preparation.getId()));
            }
        }

        return map;
    }

    /**
     * @return the OLO name, or the name if no OLO name is set
     */
    public String getOloName() {
        return oloName == null ? name : oloName;
    }

    public String getOloNameValue() {
        return oloName;
    }

    public void setOloName(String oloName) {
        // A null or empty value, or one equal to the name, stores null, so getOloName falls back
        // to the name and getOloNameValue reports null. For a group named "Size",
        // setOloName("Size") leaves oloName null.
        if (oloName != null && oloName.length() > 0 && (name == null || !name.equals(oloName))) {
            this.oloName = oloName;
        } else {
            this.oloName = null;
        }
    }

    /**
     * True as soon as any member preparation is monitored; an empty group returns false.
     */
    public boolean isMonitored() {
        for (Enumeration<PreparationGroupPreparation> e = preparations.elements(); e.hasMoreElements();) {
            Preparation preparation = e.nextElement().preparation;
            if (preparation.isMonitored()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isMonitored, using each member's tracked flag instead.
     */
    public boolean isTracked() {
        for (Enumeration<PreparationGroupPreparation> e = preparations.elements(); e.hasMoreElements();) {
            Preparation preparation = e.nextElement().preparation;
            if (preparation.isTracked()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Members are unwrapped into a temporary Vector so the search compares Preparation objects by
     * equals, not the wrappers; the result is -1 when the preparation is absent.
     */
    public int indexOf(Preparation preparation) {
        // Index among the wrapped preparations
        Vector temp = new Vector(preparations.size());
        for (Enumeration<PreparationGroupPreparation> e = preparations.elements(); e.hasMoreElements();) {
            PreparationGroupPreparation pgp = e.nextElement();
            temp.addElement(pgp.preparation);
        }
        return temp.indexOf(preparation);
    }

    /**
     * Same unwrapping, but the search starts at the given index, so earlier matches are skipped.
     */
    public int indexOf(Preparation preparation, int index) {
        // Index among the wrapped preparations
        Vector temp = new Vector(preparations.size());
        for (Enumeration<PreparationGroupPreparation> e = preparations.elements(); e.hasMoreElements();) {
            PreparationGroupPreparation pgp = e.nextElement();
            temp.addElement(pgp.preparation);
        }
        return temp.indexOf(preparation, index);
    }

    /**
     * Negative targets, non-members and a preparation already at the target are ignored, and
     * updated is set only on a real move. The target applies after removal: with three members,
     * moveTo(first, 5) leaves two, 5 exceeds that size, and the entry is appended last.
     */
    public synchronized void moveTo(Preparation preparation, int index) {
        if (index >= 0) {
            int i = indexOf(preparation);
            if (i != -1 && i != index) {
                PreparationGroupPreparation pgp = preparations.elementAt(i);
                preparations.removeElementAt(i);
                if (index > preparations.size()) {
                    preparations.addElement(pgp);
                } else {
                    preparations.insertElementAt(pgp, index);
                }
                this.updated = true;
            }
        }
    }


    /**
     * Nulls and preparations already present by equals are ignored, so each preparation appears at
     * most once and registers this group as veto listener only once.
     */
    public synchronized void add(Preparation preparation) {
        if (preparation != null && getPreparationGroupPreparation(preparation) == null) {
            preparations.addElement(new PreparationGroupPreparation(preparation));
            preparation.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }

    /**
     * The veto listener is dropped only when an entry was actually removed, which keeps
     * registration in step with membership.
     */
    public synchronized void remove(Preparation preparation) {
        PreparationGroupPreparation preparationGroupPreparation = getPreparationGroupPreparation(preparation);
        if (preparationGroupPreparation != null && preparations.removeElement(preparationGroupPreparation)) {
            preparation.getSerializer().removeDeleteVetoListener(this);
            this.updated = true;
        }
    }

    /**
     * Linear scan that returns the first wrapper whose preparation equals the argument, or null if
     * none does.
     */
    protected PreparationGroupPreparation getPreparationGroupPreparation(Preparation preparation) {
        for (Enumeration<PreparationGroupPreparation> e = preparations.elements(); e.hasMoreElements();) {
            PreparationGroupPreparation preparationGroupPreparation = e.nextElement();
            if (preparationGroupPreparation.preparation.equals(preparation)) {
                return preparationGroupPreparation;
            }
        }
        return null;
    }

    public boolean contains(Preparation preparation) {
        return getPreparationGroupPreparation(preparation) != null;
    }

    /**
     * The returned Enumeration walks a new Vector, so later changes to the group do not affect it.
     */
    public Enumeration getPreparations() {
        // Unwrap the preparations in order
        Vector temp = new Vector(preparations.size());
        for (Enumeration<PreparationGroupPreparation> e = preparations.elements(); e.hasMoreElements();) {
            PreparationGroupPreparation preparationGroupPreparation = e.nextElement();
            temp.addElement(preparationGroupPreparation.preparation);
        }
        return temp.elements();
    }

    /**
     * Unlike the color setters, the flag and limit setters mark the group updated even when the
     * value is unchanged.
     */
    public void setStoreWide(boolean storeWide) {
        this.storeWide = storeWide;
        this.updated = true;
    }

    public boolean isStoreWide(){
        return this.storeWide;
    }

    public void setMaxAllowed(int maxAllowed) {
        this.maxAllowed = maxAllowed;
        this.updated = true;
    }

    public int getMaxAllowed() {
        return maxAllowed;
    }

    public void setMinAllowed(int minAllowed) {
        this.minAllowed = minAllowed;
        this.updated = true;
    }

    public int getMinAllowed() {
        return minAllowed;
    }

    public boolean hasBackgroundColor() {
        return backgroundColor != -1;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Does not set updated, so a color change alone does not mark the group modified.
     */
    public void setBackgroundColor(int c) {
        this.backgroundColor = c;
    }

    public void removeBackgroundColor() {
        setBackgroundColor(-1);
    }

    public boolean hasFontColor() {
        return fontColor != -1;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int c) {
        this.fontColor = c;
    }

    public void removeFontColor() {
        setFontColor(-1);
    }

    public void written(EventObject evt) {
        super.written(evt);
        Object source = evt.getSource();
        // super.written runs first; wrappers are marked only for the group's own write event, not
        // for events from other sources.
        if (source.equals(this)) {
            // Mark all PreparationGroupPreparations as written
            for (Enumeration<PreparationGroupPreparation> e = preparations.elements(); e.hasMoreElements();) {
                PreparationGroupPreparation preparationGroupPreparation = e.nextElement();
                preparationGroupPreparation.serialized = true;
            }
        }
    }

    public void deleting(EventObject evt) throws DeleteVetoException {
        Object source = evt.getSource();
        if (source instanceof Preparation) {
            Preparation preparation = (Preparation)source;
            // Deleting a member preparation is refused with a localized message naming the
            // preparation and this group; the preparation must leave the group before it can be
            // deleted.
            if (contains(preparation)) {
                String[] args = new String[2];
                args[0] = preparation.getName();
                args[1] = getName();
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("PREPGROUP_PREP_X_IS_PART_OF_PREPGROUP_Y", args));
            }
        }
    }

    public void deleted(EventObject evt) {
        // Only the group's own deletion drops its registrations and clears membership;
        // super.deleted runs for every event.
        if (evt.getSource() == this) {
            // Remove ourselves as a DeleteVetoListener
            for (Enumeration<PreparationGroupPreparation> e = preparations.elements(); e.hasMoreElements();) {
                PreparationGroupPreparation preparationGroupPreparation = e.nextElement();
                preparationGroupPreparation.preparation.getSerializer().removeDeleteVetoListener(this);
            }
            // Remove all preparations
            preparations.removeAllElements();
        }
        super.deleted(evt);
    }

    /**
     * True both for non-members and for members added since the group was last written. Example:
     * after add(p), isNew(p) stays true until a written event for this group sets the wrapper's
     * serialized flag.
     */
    public boolean isNew(Preparation preparation) {
        PreparationGroupPreparation preparationGroupPreparation = getPreparationGroupPreparation(preparation);
        return preparationGroupPreparation == null || !preparationGroupPreparation.serialized;
    }

    /**
     * Pairs a member preparation with its serialized flag, which written() sets and isNew() reads.
     * equals is not overridden, so lookups go through the wrapped preparation.
     */
    class PreparationGroupPreparation {
        boolean serialized = false; // Set once the group has been written
        Preparation preparation;

        public PreparationGroupPreparation(Preparation preparation) {
            this.preparation = preparation;
        }
    }
}
