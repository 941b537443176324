/*
 * Holds a set of schedules and recipe groups with a percentage and a permission flag, stores them
 * in a MappingFactory map, and blocks deletion of any schedule or recipe group it still holds.
 * read merges incoming schedule maps into existing Schedule objects by id, creates the new ones,
 * and deletes those no longer listed; recipe groups are stored only as id strings and looked up
 * through the factory. add and remove register and unregister this object as a delete-veto
 * listener on each child's serializer, so deleting only vetoes children currently held. Every
 * mutation sets updated, and isValid with no schedules accepts any date.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Comp extends SerializableAdapter implements DeleteVetoListener {
    
    /**
     * Defaults to 10000 until read or setPercentage replaces it, and is written back unchanged as
     * "percentage".
     */
    protected int percentage = 10000;
    protected boolean permission = true;
    /**
     * Order is kept: moveTo reorders it and write emits schedules in this order.
     */
    protected Vector<Schedule> schedules = new Vector<Schedule>();
    protected Vector<RecipeGroup> recipeGroups = new Vector<RecipeGroup>();

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setPercentage(factory.getInteger(map, "percentage"));
        setPermission(factory.getBoolean(map, "permission"));
        // Ids of every schedule in the incoming map; used afterwards to find local schedules that
        // the map dropped.
        List<Long> scheduleIds = new ArrayList<Long>();
        // A missing "schedules" key counts as an empty list, so every current schedule is then
        // removed and deleted below.
        List<Map> scheduleMaps = (List<Map>)(map.get("schedules") == null ? new ArrayList<Map>() : map.get("schedules"));
        for (Map scheduleMap : scheduleMaps) {
            // A schedule with a known id is reread in place, so its identity and listener
            // registration stay; an unknown id creates a new Schedule and attaches it through add.
            Schedule schedule = (Schedule)getSchedule(factory.getLong(scheduleMap, "id"));
            if (schedule == null) {
                schedule = factory.create(Schedule.class, scheduleMap);
                add(schedule);
            } else {
                schedule.read(factory, scheduleMap);
            }
            scheduleIds.add(schedule.getId());
        }
        // Removals are collected first and applied after the enumeration ends, so the Vector is
        // not changed while it is being walked.
        List<Schedule> removed = new ArrayList<Schedule>();
        for (Enumeration e = getSchedules(); e.hasMoreElements();) {
            Schedule s = (Schedule)e.nextElement();
            if (!scheduleIds.contains(s.getId())) {
                removed.add(s);
            }
        }
        // remove runs before factory.delete, so this comp no longer contains the schedule and no
        // longer listens on its serializer when the delete happens; deleting would otherwise veto
        // a schedule it still contains.
        for (Schedule schedule : removed) {
            remove(schedule);
            factory.delete(schedule);
        }
        // Recipe groups travel as decimal id strings, e.g. id 42 as "42"; a missing key again
        // means none.
        List<String> recipeGroupIds = (List<String>)(map.get("recipeGroups") == null ? new ArrayList<String>() : (List<String>)map.get("recipeGroups"));
        List<RecipeGroup> recipeGroupRemoved = new ArrayList<RecipeGroup>();
        for (Enumeration e = getRecipeGroups(); e.hasMoreElements();) {
            RecipeGroup r = (RecipeGroup)e.nextElement();
            // Matching is by string, so the Long.toString text here must equal the text write
            // stored.
            if (!recipeGroupIds.contains(Long.toString(r.getId()))) {
                recipeGroupRemoved.add(r);
            }
        }
        for (RecipeGroup recipe : recipeGroupRemoved) {
            remove(recipe);
        }
        // Each listed id is resolved with factory.get and the map's "@url"; add skips null and
        // groups already held, so groups kept from before are not duplicated.
        for (String id : recipeGroupIds) {
            add(factory.get(RecipeGroup.class, Long.parseLong(id), factory.getString(map, "@url")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean recursive) {
        Map map = super.write(factory, recursive);
        factory.put(map, "percentage", getPercentage());
        factory.put(map, "permission", needsPermission());
        // Empty lists leave the key out entirely; read treats a missing key as empty, so the round
        // trip still holds.
        if (!schedules.isEmpty()) {
            List<Map> list = new ArrayList<Map>();
            map.put("schedules", list);
            for (Schedule schedule : schedules) {
                list.add(schedule.write(factory, recursive));
            }
        }
        if (!recipeGroups.isEmpty()) {
            List<String> list = new ArrayList<String>();
            map.put("recipeGroups", list);
            for (RecipeGroup recipeGroup : recipeGroups) {
                // Only ids are written for recipe groups, whereas schedules are written as nested
                // maps with the same recursive flag.
                list.add(Long.toString(recipeGroup.getId()));
            }
        }
        return map;
    }
   
    public void setPercentage(int percentage) {
        this.percentage = percentage;
        updated = true;
    }
    
    public int getPercentage() {
        return percentage;
    }
    
    public void setPermission(boolean permission) {
        this.permission = permission;
        updated = true;
    }

    public boolean needsPermission() {
        return permission;
    }

    public Enumeration getSchedules() {
        return schedules.elements();
    }
    
    /**
     * Linear search; returns the first schedule with that id, or null.
     */
    public Schedule getSchedule(long id) {
        for (Enumeration e = schedules.elements(); e.hasMoreElements();) {
            Schedule schedule = (Schedule)e.nextElement();
            if (schedule.getId() == id) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * A date is valid when there are no schedules or when at least one schedule accepts it.
     */
    public boolean isValid(Date date) {
        if (schedules.isEmpty()) {
            return true;
        }
        for (Enumeration e = getSchedules(); e.hasMoreElements();) {
            Schedule schedule = (Schedule)e.nextElement();
            if (schedule.isValid(date)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isValid() {
        return isValid(new Date());
    }
    
    public int indexOf(Schedule schedule) {
        return schedules.indexOf(schedule);
    }
    
    public int indexOf(Schedule schedule, int index) {
        return schedules.indexOf(schedule, index);
    }

    /**
     * Negative to or a schedule not held does nothing. Example: [A,B,C] with moveTo(A,2) removes A
     * to give [B,C]; 2 is not above size 2, so A is inserted at 2 giving [B,C,A]. moveTo(A,5)
     * appends instead. updated is set only when a move happens.
     */
    public synchronized void moveTo(Schedule schedule, int to) {
        int from;

        if (to >= 0 && (from = indexOf(schedule)) != -1) {
            if (from != to && schedules.remove(schedule)) {
                if (to > schedules.size()) {
                    schedules.addElement(schedule);
                } else {
                    schedules.insertElementAt(schedule, to);
                }
                updated = true;
            }
        }
    }
    
    /**
     * Null and schedules already present (by Vector.contains) are ignored; the parent link and
     * veto listener make this comp refuse deletion of the schedule while it holds it.
     */
    public synchronized void add(Schedule schedule) {
        if (schedule != null && !schedules.contains(schedule)) {
            schedules.addElement(schedule);
            schedule.setParent(this);
            schedule.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * Acts only if the schedule was present, undoing what add set up.
     */
    public synchronized void remove(Schedule schedule) {
        if (schedules.remove(schedule)) {
            schedule.setParent(null);
            schedule.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    public int getScheduleCount() {
        return schedules.size();
    }
    
    public Enumeration getRecipeGroups() {
        return recipeGroups.elements();
    }
    
    public boolean contains(RecipeGroup recipeGroup) {
        return recipeGroups.contains(recipeGroup);
    }
    
    /**
     * Unlike schedules, recipe groups get no parent link, only the veto listener.
     */
    public synchronized void add(RecipeGroup recipeGroup) {
        if (recipeGroup != null && !recipeGroups.contains(recipeGroup)) {
            recipeGroups.addElement(recipeGroup);
            recipeGroup.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    public synchronized void remove(RecipeGroup recipeGroup) {
        if (recipeGroups.remove(recipeGroup)) {
            recipeGroup.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    public int getRecipeGroupCount() {
        return recipeGroups.size();
    }
    
    /**
     * When this comp itself is deleted, it unregisters from every child's serializer and empties
     * both lists before passing the event on; events for other sources go straight to super.
     */
    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            for (Schedule schedule : schedules) {
                schedule.getSerializer().removeDeleteVetoListener(this);
            }
            this.schedules.clear();
            for (RecipeGroup recipeGroup : recipeGroups) {
                recipeGroup.getSerializer().removeDeleteVetoListener(this);                
            }
            this.recipeGroups.clear();
        }
        super.deleted(event);
    }
        
    /**
     * Vetoes deletion of a schedule or recipe group this comp still holds, with a localized
     * message built from the child's name and this comp's name.
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        Object source = event.getSource();
        if (source instanceof Schedule && schedules.contains((Schedule)source)) {
            String data[] = new String[]{((Schedule)source).getName(), getName()};
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("COMP_SCHEDULE_X_IS_PART_OF_COMP_Y", data));
        }
        if (source instanceof RecipeGroup && recipeGroups.contains((RecipeGroup)source)) {
            String data[] = new String[]{((RecipeGroup)source).getName(), getName()};
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("COMP_RECIPEGROUP_X_IS_PART_OF_COMP_Y", data));
        }
    }
}
