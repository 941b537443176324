/*
 * Holds one menu's contents: ordered sections, schedules, side items and additional ingredients, a
 * charge per preparation, and a set of areas, plus display settings such as colors and two icon
 * paths. read merges a MappingFactory map into these collections, reusing objects it can resolve
 * and reordering them to the map's order; write turns them back into a map. Sections and charges
 * are nested in full, while the other members are listed by id string. Each add/remove pair
 * registers or unregisters this menu as a delete-veto listener on the member's serializer, so
 * deleting can refuse the removal of anything the menu still holds. addedAreas and removedAreas
 * record area changes until written reports a write of this menu.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The menu registers itself on its members' serializers as a DeleteVetoListener, and the callbacks
 * at the end (deleting, deleted, written) are where it reacts to their events and to its own.
 */
public class Menu extends SerializableAdapter implements DeleteVetoListener {
    /**
     * Element order is the display order: read restores it from the map with moveTo, and write
     * emits it unchanged.
     */
    protected java.util.Vector<Section> sections = new java.util.Vector<>(4);
    protected java.util.Vector<Schedule> schedules = new java.util.Vector<>();
    protected java.util.Vector<SideItem> sideItems = new java.util.Vector<>();
    protected java.util.Vector<AdditionalIngredient> additionalIngredients = new java.util.Vector<>();
    /**
     * Being a Hashtable, it rejects null keys and values, so both a preparation and its charge
     * must be non-null. Key order is undefined, so the order of charges in the written map carries
     * no meaning.
     */
    protected java.util.Hashtable<Preparation, Preparation.PreparationCharge> preparationCharges = new java.util.Hashtable<>();
    protected java.util.Vector<Area> areas = new java.util.Vector<>();
    /**
     * A null value means the menu is not enabled for online ordering, which is exactly what
     * isEnabledForOnlineOrdering tests.
     */
    protected java.util.Date enabledForOnlineOrdering = null;
    /**
     * A null value means unset, and the setter counts a change to or from null as an update.
     */
    protected Integer combineSides = null;
    protected boolean groupSideButtons = true;
    /**
     * -1 is the "no color" marker: hasBackgroundColor compares against it, and
     * removeBackgroundColor restores it.
     */
    protected int backgroundColor = -1;
    /**
     * Uses the same -1 "no color" marker as backgroundColor, through hasFontColor and
     * removeFontColor.
     */
    protected int fontColor = -1;
    protected String iconPath = null;
    protected String iconMimeType = null;
    /**
     * -1 means unknown, and read also maps a missing value to -1.
     */
    protected long iconLastModifiedOnServer = -1;
    protected String oloIconPath = null;
    protected String oloIconMimeType = null;
    /**
     * Uses the same -1 unknown marker as iconLastModifiedOnServer.
     */
    protected long oloIconLastModifiedOnServer = -1;
    /**
     * Areas added since this menu was last written, except those that only cancel an earlier
     * removal. It is emptied in written and deleted.
     */
    protected java.util.Vector addedAreas = new java.util.Vector();
    /**
     * Areas taken off since this menu was last written. A re-add takes an area back out, and the
     * list is emptied in written and deleted.
     */
    protected java.util.Vector removedAreas = new java.util.Vector();

    
    /**
     * {@inheritDoc}
     */
    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        // Inherited fields are read first. The icon path, mime type and last-modified setters
        // raise updated unconditionally, so every call to read leaves updated true even when the
        // map matches the current state.
        super.read(factory, map);
        setEnabledForOnlineOrdering(factory.getDate(map, "enabledForOnlineOrdering"));
        setCombineSides(factory.getInteger(map, "combineSides"));
        setGroupSideButtons(factory.getBoolean(map, "groupSideButtons"));
        setBackgroundColor(factory.getInteger(map, "backgroundColor"));
        setFontColor(factory.getInteger(map, "fontColor"));
        setIconPath((String)map.get("iconPath"));
        setIconMimeType((String)map.get("iconMimeType"));
        // getLong is called twice, and a missing value becomes -1, the same marker the field
        // starts with.
        setIconLastModifiedOnServer(factory.getLong(map, "iconLastModifiedOnServer") == null ? -1 : factory.getLong(map, "iconLastModifiedOnServer"));
        setOloIconPath((String)map.get("oloIconPath"));
        setOloIconMimeType((String)map.get("oloIconMimeType"));
        setOloIconLastModifiedOnServer(factory.getLong(map, "oloIconLastModifiedOnServer") == null ? -1 : factory.getLong(map, "oloIconLastModifiedOnServer"));
        Section section;
        int i;
        java.util.List<Long> l;
        java.util.List x;
        java.util.List y;

        // Collects the ids of sections named in the map, so that afterwards any held section not
        // among them can be dropped.
        l = new java.util.ArrayList<>();
        // A missing "sections" key is treated as an empty list, so a map without it takes every
        // current section off this menu.
        x = map.get("sections") == null ? new java.util.ArrayList() : (java.util.List)map.get("sections");
        y = new java.util.ArrayList();
        for (i = 0; i < x.size(); i++) {
            Map m = (Map)x.get(i);
            // Resolves an existing Section by the entry's id within the source named by the parent
            // map's "@url". The entry is then given the same "@url", so nested reads resolve
            // against the same source.
            section = factory.get(Section.class, (String) m.get("id"), factory.getString(map, "@url"));
            factory.put(m, "@url", factory.getString(map, "@url"));
            // When the id is not resolved, a new Section is built from the entry and added.
            // Otherwise the existing object re-reads the entry in place and keeps its identity.
            if (section == null) {
                add(section = factory.create(com.selnoto.Section.class, m));
            } else {
                section.read(factory, m);
            }
            // This add does nothing for a section already held, including one just created above,
            // and adds a resolved section that belonged elsewhere. moveTo then places it at index
            // i: with held [A,B] and map order B,A, i=0 gives [B,A], and i=1 leaves A in place.
            this.add(section);
            moveTo(section, i);
            l.add(section.getId());
        }
        // Sections to drop are gathered first and removed afterwards, because removing from the
        // Vector inside its own for-each iterator would throw ConcurrentModificationException.
        for (Section sect : sections) {
            if (!l.contains(sect.getId())) {
                y.add(sect);
            }
        }
        // remove only detaches the section (clears its parent and drops the veto listener). It is
        // not deleted through the factory, unlike a dropped schedule.
        for (Object sect : y) {
           remove((Section) sect);
        }

        // Schedules arrive as a list of id strings, compared with Long.toString of each held id. A
        // missing key again means the list is empty.
        x = map.get("schedules") == null ? new java.util.ArrayList() : (java.util.List)map.get("schedules");
        y = new java.util.ArrayList();
        for (i = 0; i < schedules.size(); i++) {
            Schedule schedule = schedules.get(i);
            if (!x.contains(Long.toString(schedule.getId()))) {
                y.add(schedule);
            }
        }
        for (Object schedule2 : y) {
            Schedule schedule = (Schedule)schedule2;
            // Detaching has to come before factory.delete: while the schedule is still held and
            // this menu is still listening, deleting would throw DeleteVetoException for it.
            remove(schedule);
            factory.delete(schedule);
        }
        i = 0;
        // i tracks the position in the map's list. An id that factory.get does not resolve yields
        // null, which add ignores and moveTo cannot find (index -1), so it is skipped without
        // affecting the others.
        for (java.util.Iterator iterator = x.iterator(); iterator.hasNext(); i++) {
            Schedule schedule = factory.get(Schedule.class, (String)iterator.next(), factory.getString(map, "@url"));
            add(schedule);
            moveTo(schedule, i);
        }

        // Same reconcile-then-reorder pattern as schedules, except that dropped side items are
        // only detached and not deleted.
        x = map.get("sideItems") == null ? new java.util.ArrayList() : (java.util.List)map.get("sideItems");
        y = new java.util.ArrayList();
        for (i = 0; i < sideItems.size(); i++) {
            Item item = sideItems.get(i);
            if (!x.contains(Long.toString(item.getId()))) {
                y.add(item);
            }
        }
        for (Object x2 : y) {
            remove((SideItem) x2);
        }
        i = 0;
        for (java.util.Iterator iterator = x.iterator(); iterator.hasNext(); i++) {
            SideItem sideItem = factory.get(SideItem.class, (String)iterator.next(), factory.getString(map, "@url"));
            add(sideItem);
            moveTo(sideItem, i);
        }

        // Same pattern as side items: dropped entries are only detached, and listed ones are added
        // if new and moved to their list position.
        x = map.get("additionalIngredients") == null ? new java.util.ArrayList() : (java.util.List)map.get("additionalIngredients");
        y = new java.util.ArrayList();
        for (i = 0; i < additionalIngredients.size(); i++) {
            Item item = additionalIngredients.get(i);
            if (!x.contains(Long.toString(item.getId()))) {
                y.add(item);
            }
        }
        for (Object x1 : y) {
            remove((AdditionalIngredient) x1);
        }
        i = 0;
        for (java.util.Iterator iterator = x.iterator(); iterator.hasNext(); i++) {
            AdditionalIngredient additionalIngredient = factory.get(AdditionalIngredient.class, (String)iterator.next(), factory.getString(map, "@url"));
            add(additionalIngredient);
            moveTo(additionalIngredient, i);
        }

        // l is reused here to hold the ids of preparations named in the charge map.
        l = new java.util.ArrayList<>();
        // Each key is a preparation id string, and each value is a charge map that its
        // PreparationCharge reads itself.
        java.util.Map<String,Map> m = map.get("preparationCharges") == null ? new java.util.HashMap() : (java.util.Map<String,Map>)map.get("preparationCharges");
        y = new java.util.ArrayList();
        for (java.util.Iterator iterator = m.entrySet().iterator(); iterator.hasNext(); ) {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            // A key that is not a decimal long makes Long.parseLong throw NumberFormatException
            // out of read. An unresolved preparation is skipped and its id never reaches l, so a
            // charge held for it is dropped below.
            Preparation prep = factory.get(Preparation.class, Long.parseLong((String)entry.getKey()), factory.getString(map, "@url"));
            if (prep == null) {
                continue;
            }
            Preparation.PreparationCharge charge = getPreparationCharge(prep);
            // The charge entry gets the parent's "@url" before it is read, as with section
            // entries.
            factory.put((Map)entry.getValue(), "@url", factory.getString(map, "@url"));
            if (charge == null) {
                // For a new preparation, add first creates the charge with price and priceCredit
                // and registers the listener, then the fresh charge reads the complete entry.
                add(prep, factory.getLong((Map) entry.getValue(), "price"), factory.getLong((Map)entry.getValue(), "priceCredit"));
                getPreparationCharge(prep).read(factory, (Map)entry.getValue());
            } else {
                charge.read(factory, (Map)entry.getValue());
            }
            l.add(prep.getId());
        }

        // Preparations to drop are collected before any removal, so the key set is not changed
        // while it is being iterated.
        for (Iterator iter = preparationCharges.keySet().iterator(); iter.hasNext(); ) {
            Preparation prep = (Preparation) iter.next();
            if (!l.contains(prep.getId())) {
                y.add(prep);
            }
        }
        for (Iterator iterator = y.iterator(); iterator.hasNext(); ) {
            Preparation prep = (Preparation)iterator.next();
            // The preparation is a store record other holders share, so it is only detached, as
            // with side items.
            remove(prep);
        }

        // Areas follow the same id-string reconcile, but without moveTo: new areas are appended
        // and held ones keep their order.
        x = map.get("areas") == null ? new java.util.ArrayList() : (java.util.List)map.get("areas");
        y = new java.util.ArrayList();
        for (i = 0; i < areas.size(); i++) {
            Area area = areas.get(i);
            if (!x.contains(Long.toString(area.getId()))) {
                y.add(area);
            }
        }
        for (java.util.Iterator iterator = y.iterator(); iterator.hasNext(); ) {
            Area area = (Area)iterator.next();
            // The area is a store record that terminals and orders also name, so it is only
            // detached. remove() also records the area in removedAreas.
            remove(area);
        }
        for (java.util.Iterator iterator = x.iterator(); iterator.hasNext(); ) {
            // add ignores a null lookup result and an area already held. A new area is recorded in
            // addedAreas unless it cancels an earlier removal.
            add(factory.get(Area.class, (String)iterator.next(), factory.getString(map, "@url")));
        }
        
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map write(final MappingFactory factory, final boolean refs) {
        // refs is only passed down to the nested section and charge writes; the inherited write
        // builds the base map.
        Map map = super.write(factory, refs);
        factory.put(map, "enabledForOnlineOrdering", getEnabledForOnlineOrdering());
        factory.put(map, "combineSides", getCombineSides());
        factory.put(map, "groupSideButtons", isGroupSideButtons());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "iconPath", getIconPath());
        factory.put(map, "iconMimeType", getIconMimeType());
        factory.put(map, "iconLastModifiedOnServer", getIconLastModifiedOnServer());
        factory.put(map, "oloIconPath", getOloIconPath());
        factory.put(map, "oloIconMimeType", getOloIconMimeType());
        factory.put(map, "oloIconLastModifiedOnServer", getOloIconLastModifiedOnServer());
        // An empty collection leaves its key out of the map. read treats a missing key as empty,
        // so both forms read back the same way.
        if (!sections.isEmpty()) {
            java.util.List<Map> l = new java.util.ArrayList<>();
            map.put("sections", l);
            for (Section section : sections) {
                l.add(section.write(factory, refs));
            }
        }
        if (!schedules.isEmpty()) {
            java.util.List<String> l = new java.util.ArrayList<>();
            map.put("schedules", l);
            for (Schedule schedule : schedules) {
                // Ids are written as decimal strings, the same form read compares against with
                // Long.toString.
                l.add(Long.toString(schedule.getId()));
            }
        }
        if (!sideItems.isEmpty()) {
            java.util.List<String> l = new java.util.ArrayList<>();
            map.put("sideItems", l);
            for (Item item : sideItems) {
                l.add(Long.toString(item.getId()));
            }
        }
        if (!additionalIngredients.isEmpty()) {
            java.util.List<String> l = new java.util.ArrayList<>();
            map.put("additionalIngredients", l);
            for (Item item : additionalIngredients) {
                l.add(Long.toString(item.getId()));
            }
        }
        if (!preparationCharges.isEmpty()) {
            java.util.Map<String, Map> m = new java.util.HashMap<>();
            map.put("preparationCharges", m);
            for (java.util.Map.Entry<Preparation, Preparation.PreparationCharge> entry : preparationCharges.entrySet()) {
                // The key is the preparation id as a string, which read converts back with
                // Long.parseLong.
                m.put(Long.toString(entry.getKey().getId()), entry.getValue().write(factory, refs));
            }
        }
        if (!areas.isEmpty()) {
            java.util.List<String> l = new java.util.ArrayList<>();
            map.put("areas", l);
            for (Area area : areas) {
                l.add(Long.toString(area.getId()));
            }
        }
        return map;
    }

    
    /**
     * @param enabledForOnlineOrdering the enabledForOnlineOrdering to set
     */
    public void setEnabledForOnlineOrdering(java.util.Date enabledForOnlineOrdering) {
        // The old value is kept so the change test can order its null checks, so equals is only
        // ever called on two non-null dates.
        java.util.Date oldEnabledForOnlineOrdering = this.enabledForOnlineOrdering;
        // updated is raised only on a real change. For example, null to null, or a date to an
        // equal date, leaves updated alone, while null to a date or a date to null sets it.
        if ((oldEnabledForOnlineOrdering == null && enabledForOnlineOrdering != null) || (oldEnabledForOnlineOrdering != null && enabledForOnlineOrdering == null) || (oldEnabledForOnlineOrdering != null && enabledForOnlineOrdering != null && !oldEnabledForOnlineOrdering.equals(enabledForOnlineOrdering))) {
            this.enabledForOnlineOrdering = enabledForOnlineOrdering;
            this.updated = true;
        }       
    }


    /**
     * @return the enabledForOnlineOrdering
     */
    @JsonIgnore
    public java.util.Date getEnabledForOnlineOrdering() {
        return enabledForOnlineOrdering;
    }


    /**
     * @return whether the menu is enabled for online ordering
     */
    @JsonIgnore
    public boolean isEnabledForOnlineOrdering() {
        // Only the presence of the date is tested; its value is not compared with the current time
        // here.
        return enabledForOnlineOrdering != null;
    }


    /**
     * @param combineSides the combineSides to set
     */
    @JsonIgnore
    public void setCombineSides(Integer combineSides) {
        Integer oldCombineSides = this.combineSides;
        // Uses the same null-aware change test as setEnabledForOnlineOrdering, so setting an equal
        // Integer does not raise updated.
        if ((oldCombineSides == null && combineSides != null) || (oldCombineSides != null && combineSides == null) || (oldCombineSides != null && combineSides != null && !oldCombineSides.equals(combineSides))) {
            this.combineSides = combineSides;
            this.updated = true;
        }       
    }


    /**
     * @return the combineSides
     */
    @JsonIgnore
    public Integer getCombineSides() {
        return combineSides;
    }


    /**
     * @param groupSideButtons the groupSideButtons to set
     */
    @JsonIgnore
    public void setGroupSideButtons(boolean groupSideButtons) {
        // Unlike the icon setters, this setter marks updated only when the value actually flips.
        if (this.groupSideButtons != groupSideButtons) {
            this.groupSideButtons = groupSideButtons;
            this.updated = true;
        }       
    }


    /**
     * @return the groupSideButtons
     */
    @JsonIgnore
    public boolean isGroupSideButtons() {
        return groupSideButtons;
    }


    public boolean isUsed(Recipe recipe) {
        // True when getItem(Recipe) finds the recipe among the additional ingredients, side items
        // or sections.
        return getItem(recipe) != null;
    }
    
    
    @JsonProperty
    public Iterable<Section> getSections() {
        // Returns the backing Vector itself rather than a copy, so anything changed through it
        // skips the parent and veto-listener bookkeeping done by add and remove.
        return sections;
   }


    @JsonIgnore
    public java.util.Enumeration getSchedules() {
        // A Vector enumeration is not fail-fast, so it does not throw if the list changes while it
        // is being walked.
        return schedules.elements();
    }

    
    /**
     * Searches additional ingredients, then side items, then each section's getItem(id), and the
     * first match wins. An id present both as an additional ingredient and elsewhere therefore
     * resolves to the additional ingredient.
     */
    public Item getItem(final long id) {
        Item item = null;
        for (java.util.Enumeration e = getAdditionalIngredients(); item == null && e.hasMoreElements();) {
            Item aditem = (Item)e.nextElement();
            if (id == aditem.getId()) {
                item = aditem;
            }
        }
        if (item == null) {
            for (java.util.Enumeration e = getSideItems(); item == null && e.hasMoreElements();) {
                Item sideItem = (Item)e.nextElement();
                if (id == sideItem.getId()) {
                    item = sideItem;
                }
            }
        }
        if (item == null) {
            for (java.util.Enumeration e = sections.elements(); item == null && e.hasMoreElements();) {
                Section section = (Section)e.nextElement();
                item = section.getItem(id);
            }
        }
        return item;
    }
    

    /**
     * Uses the same search order as getItem(long), but matches on recipe equality. Items with a
     * null recipe are skipped in the two flat lists.
     */
    public Item getItem(final Recipe recipe) {
        Item item = null;
        for (java.util.Enumeration e = getAdditionalIngredients(); item == null && e.hasMoreElements();) {
            Item aditem = (Item)e.nextElement();
            if (aditem.getRecipe() != null && aditem.getRecipe().equals(recipe)) {
                item = aditem;
            }
        }
        if (item == null) {
            for (java.util.Enumeration e = getSideItems(); item == null && e.hasMoreElements();) {
                Item sideItem = (Item)e.nextElement();
                if (sideItem.getRecipe() != null && sideItem.getRecipe().equals(recipe)) {
                    item = sideItem;
                }
            }
        }
        if (item == null) {
            for (java.util.Enumeration e = sections.elements(); item == null && e.hasMoreElements();) {
                Section section = (Section)e.nextElement();
                item = section.getItem(recipe);
            }
        }
        return item;
    }
    

    /**
     * Looks only at side items and returns the first one whose recipe equals the argument, or
     * null.
     */
    public SideItem getSideItem(final Recipe recipe) {
        SideItem item = null;
        for (java.util.Enumeration e = getSideItems(); e.hasMoreElements();) {
            Item sideItem = (Item)e.nextElement();
            if (sideItem.getRecipe() != null && sideItem.getRecipe().equals(recipe)) {
                item = (SideItem)sideItem;
                break;
            }
        }
        return item;
    }
    

    /**
     * Searches only sections, stopping at the first one whose getItem(recipe) returns non-null.
     */
    public MainItem getMainItem(final Recipe recipe) {
        MainItem item = null;
        for (Section section : getSections()) {
            if ((item = (MainItem)section.getItem(recipe)) != null) {
                break;
            }
        }
        return item;
    }

    
    /**
     * Matches names case-insensitively in the same order as the other getItem overloads. Each loop
     * keeps a candidate only while its name matches, resetting it to null otherwise.
     */
    public Item getItem(final String name) {
        Item item = null;
        for (java.util.Enumeration e = getAdditionalIngredients(); item == null && e.hasMoreElements();) {
            item = (Item) e.nextElement();
            if (!item.getName().equalsIgnoreCase(name)) {
                item = null;
            }
        }
        if (item == null) {
            for (java.util.Enumeration e = getSideItems(); item == null && e.hasMoreElements(); ) {
                item = (Item)e.nextElement();
                if (!item.getName().equalsIgnoreCase(name)) {
                    item = null;
                }
            }
        }
        if (item == null) {
            for (Section section : getSections()) {
                if ((item = section.getItem(name)) != null) {
                    break;
                }
            }
        }
        return item;
    }
    
    
    /**
     * ai is reset to null after each mismatch, so if the loop finishes without a hit the method
     * returns null rather than the last element.
     */
    public AdditionalIngredient getAdditionalIngredient(long id) {
        AdditionalIngredient ai = null;
        for (java.util.Enumeration e = additionalIngredients.elements(); e.hasMoreElements();) {
            ai = (AdditionalIngredient)e.nextElement();
            if (id == ai.getId()) {
                break;
            }
            ai = null;
        }
        return ai;
    }
        
    
    /**
     * Uses the same reset-on-mismatch loop as getAdditionalIngredient, so it returns null when no
     * side item has the id.
     */
    public SideItem getSideItem(long id) {
        SideItem sideItem = null;
        for (java.util.Enumeration e = sideItems.elements(); e.hasMoreElements();) {
            sideItem = (SideItem)e.nextElement();
            if (id == sideItem.getId()) {
                break;
            }
            sideItem = null;
        }
        return sideItem;
    }
        
    
    /**
     * Delegates to each top-level section's getSection(id) and returns the first non-null answer,
     * or null.
     */
    public Section getSection(long id) {
        Section section = null;
        for (java.util.Enumeration e = sections.elements(); e.hasMoreElements(); ) {
            section = ((Section)e.nextElement()).getSection(id);
            if (section != null) {
                break;
            }
        }
        return section;
    }
    
        
    
    /**
     * Finds the first top-level section whose contains(item) is true, then returns what that
     * section's getSection(item) gives.
     */
    public Section getSection(Item item) {
        Section section = null;
        for (java.util.Enumeration e = sections.elements(); e.hasMoreElements();) {
            Section s = (Section)e.nextElement();
            if (s.contains(item)) {
                section = s.getSection(item);
                break;
            }
        }
        return section;
    }
    
    
    /**
     * Uses the same reset-on-mismatch loop as the other id lookups, so it returns null when
     * nothing matches.
     */
    public Schedule getSchedule(long id) {
        Schedule schedule = null;
        for (java.util.Enumeration e = schedules.elements(); e.hasMoreElements();) {
            schedule = (Schedule)e.nextElement();
            if (schedule.getId() == id) {
                break;
            }
            schedule = null;
        }
        return schedule;
    }
    

    @JsonIgnore
    public boolean isEmpty() {
        // Only sections count, so a menu holding side items or areas but no sections still reports
        // empty.
        return sections.isEmpty();
    }
    

    /**
     * Check to see if a menu is valid on a specific date.
     * A menu without schedules is always valid; otherwise it is valid
     * if any of its schedules is valid.
     * @param date
     * @return
     */
    public boolean isValid(final java.util.Date date) {
        // With no schedules the menu is valid. Otherwise the loop stops at the first schedule that
        // accepts the date.
        boolean valid = schedules.isEmpty();
        if (!valid) {
            for (java.util.Enumeration e = getSchedules(); !valid && e.hasMoreElements(); ) {
                valid = ((Schedule)e.nextElement()).isValid(date);
            }
        }
        return valid;
    }
    
    
    
    @JsonIgnore
    public boolean isValid() {
        // Checks validity against the current time.
        return isValid(new java.util.Date());
    }
    
    
    protected boolean contains(final Item item) {
        // An item counts as contained when some section reports it through getSection(Item); side
        // items and additional ingredients are not consulted.
        return getSection(item) != null;
    }
        
    
    public int indexOf(Section section) {
        return sections.indexOf(section);
    }


    public int indexOf(Section section, int fromPosition) {
        return sections.indexOf(section, fromPosition);
    }


    /**
     * Synchronized on the menu, like add and remove, so a move cannot interleave with them. A
     * negative position, an absent section or an unchanged index does nothing.
     */
    public synchronized void moveTo(Section section, int position) {
        if (position >= 0) {
            int idx = indexOf(section);
            if (idx != -1 && idx != position) {
                if (sections.remove(section)) {
                    // Removing the section first shrinks the list by one, so any position past the
                    // new size appends. For [A,B,C], moving A to 5 gives [B,C,A], as does moving A
                    // to 2.
                    if (position > sections.size()) {
                        sections.addElement(section);
                    } else {
                        sections.insertElementAt(section, position);
                    }
                    this.updated = true;
                }
            }
        }
    }

  
    public int indexOf(Schedule schedule) {
        return schedules.indexOf(schedule);
    }


    public int indexOf(Schedule schedule, int fromPosition) {
        return schedules.indexOf(schedule, fromPosition);
    }


    /**
     * Works like moveTo(Section): a position past the shortened list appends, and a negative
     * position or an absent schedule is ignored.
     */
    public synchronized void moveTo(Schedule schedule, int position) {
        if (position >= 0) {
            int idx = indexOf(schedule);
            if (idx != -1 && idx != position) {
                if (schedules.remove(schedule)) {
                    if (position > schedules.size()) {
                        schedules.addElement(schedule);
                    } else {
                        schedules.insertElementAt(schedule, position);
                    }
                    this.updated = true;
                }
            }
        }
    }

  
    public int indexOf(SideItem sideItem) {
        return sideItems.indexOf(sideItem);
    }


    public int indexOf(SideItem sideItem, int fromPosition) {
        return sideItems.indexOf(sideItem, fromPosition);
    }


    /**
     * Works like moveTo(Section): a position past the shortened list appends, and a negative
     * position or an absent side item is ignored.
     */
    public synchronized void moveTo(SideItem sideItem, int position) {
        if (position >= 0) {
            int idx = indexOf(sideItem);
            if (idx != -1 && idx != position) {
                if (sideItems.remove(sideItem)) {
                    if (position > sideItems.size()) {
                        sideItems.addElement(sideItem);
                    } else {
                        sideItems.insertElementAt(sideItem, position);
                    }
                    this.updated = true;
                }
            }
        }
    }


    public int indexOf(AdditionalIngredient additionalIngredient) {
        return additionalIngredients.indexOf(additionalIngredient);
    }


    public int indexOf(AdditionalIngredient additionalIngredient, int fromPosition) {
        return additionalIngredients.indexOf(additionalIngredient, fromPosition);
    }


    /**
     * Works like moveTo(Section): a position past the shortened list appends, and a negative
     * position or an absent ingredient is ignored.
     */
    public synchronized void moveTo(AdditionalIngredient additionalIngredient, int position) {
        if (position >= 0) {
            int idx = indexOf(additionalIngredient);
            if (idx != -1 && idx != position) {
                if (additionalIngredients.remove(additionalIngredient)) {
                    if (position > additionalIngredients.size()) {
                        additionalIngredients.addElement(additionalIngredient);
                    } else {
                        additionalIngredients.insertElementAt(additionalIngredient, position);
                    }
                    this.updated = true;
                }
            }
        }
    }


    /**
     * Null and duplicates are ignored. The registered listener lets deleting refuse deletion of a
     * side item this menu still holds.
     */
    public synchronized void add(SideItem sideItem) {
        if (sideItem != null && !sideItems.contains(sideItem)) {
            sideItems.addElement(sideItem);
            sideItem.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }
    
    
    /**
     * Removing a side item that is not held does nothing. A held one is only detached, not
     * deleted.
     */
    public synchronized void remove(SideItem sideItem) {
        if (sideItems.remove(sideItem)) {
            sideItem.getSerializer().removeDeleteVetoListener(this);
            this.updated = true;
        }
    }
    

    /**
     * A section also gets this menu as its parent, which remove clears again.
     */
    public synchronized void add(Section section) {
        if (section != null && !sections.contains(section)) {
            sections.addElement(section);
            section.setParent(this);
            section.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }
    
    
    public synchronized void remove(Section section) {
        if (sections.remove(section)) {
            section.setParent(null);
            section.getSerializer().removeDeleteVetoListener(this);
            this.updated = true;
        }
    }
    
    
    @JsonIgnore
    public synchronized int getSectionCount() {
        return sections.size();
    }
    

    /**
     * Like sections, a schedule is parented to this menu while held, and remove clears the parent.
     */
    public synchronized void add(Schedule schedule) {
        if (schedule != null && !schedules.contains(schedule)) {
            schedules.addElement(schedule);
            schedule.setParent(this);
            schedule.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }
    
    
    public synchronized void remove(Schedule schedule) {
        if (schedules.remove(schedule)) {
            schedule.setParent(null);
            schedule.getSerializer().removeDeleteVetoListener(this);
            this.updated = true;
        }
    }
    
    
    /**
     * Null and duplicates are ignored; the listener registration works as it does for side items.
     */
    public synchronized void add(AdditionalIngredient additionalIngredient) {
        if (additionalIngredient != null && !additionalIngredients.contains(additionalIngredient)) {
            additionalIngredients.addElement(additionalIngredient);
            additionalIngredient.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }
    
    
    public synchronized void remove(AdditionalIngredient additionalIngredient) {
        if (additionalIngredients.remove(additionalIngredient)) {
            additionalIngredient.getSerializer().removeDeleteVetoListener(this);
            this.updated = true;
        }
    }
    
    
    @JsonIgnore
    public java.util.Enumeration getAdditionalIngredients() {
        return additionalIngredients.elements();
    }
    

    @JsonIgnore
    public int getAdditionalIngredientCount() {
        return additionalIngredients.size();
    }
    
    
    @JsonIgnore
    public java.util.Enumeration getSideItems() {
        return sideItems.elements();
    }
    

    @JsonIgnore
    public int getSideItemCount() {
        return sideItems.size();
    }
    
    
    @JsonIgnore
    public int getScheduleCount() {
        return schedules.size();
    }
    
    
    public synchronized void add(Preparation preparation, long price) {
        // Delegates with a null priceCredit.
        add(preparation, price, null);
    }
    
    
    /**
     * A null preparation is ignored. An existing charge object is reused and has both price and
     * credit overwritten. A new one is created with this menu and stored first.
     */
    public synchronized void add(Preparation preparation, long price, Long priceCredit) {
        if (preparation != null) {
            Preparation.PreparationCharge charge = preparationCharges.get(preparation);
            if (charge == null) {
                charge = new Preparation.PreparationCharge(this);
                preparationCharges.put(preparation, charge);
            }
            charge.setPrice(price);
            charge.setPriceCredit(priceCredit);
            preparation.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }

    
    /**
     * Replaces any charge already held for the preparation with the given object and registers the
     * veto listener. Both arguments must be non-null for the Hashtable.
     */
    public synchronized void add(Preparation preparation, Preparation.PreparationCharge charge) {
        preparationCharges.remove(preparation);
        preparationCharges.put(preparation, charge);
        preparation.getSerializer().addDeleteVetoListener(this);
        this.updated = true;
    }
    
    
    /**
     * Only a preparation that actually had a charge has its listener removed and raises updated.
     */
    public synchronized void remove(Preparation preparation) {
        if (preparationCharges.remove(preparation) != null) {
            preparation.getSerializer().removeDeleteVetoListener(this);
            this.updated = true;
        }
    }

 
    public Long getCharge(Preparation preparation) {
        // Returns null when the preparation has no charge, which differs from a charge whose price
        // is set.
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        return charge == null ? null : charge.getPrice();
    }

    
    public Long getChargeCredit(Preparation preparation) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        return charge == null ? null : charge.getPriceCredit();
    }


    public Preparation.PreparationCharge getPreparationCharge(Preparation preparation) {
        return preparationCharges.get(preparation);
    }


    public boolean contains(Preparation preparation) {
        return preparationCharges.containsKey(preparation);
    }
    
    
    @JsonIgnore
    public int getPreparationCount() {
        return preparationCharges.size();
    }
    
    
    @JsonIgnore
    public java.util.Enumeration getPreparations() {
        return preparationCharges.keys();
    }
    

    public synchronized void addTaxAmount(Preparation preparation, Tax tax, long taxAmount) {
        // When no charge is held, an empty charge owned by this menu is created and stored first,
        // then the tax amount is put on it.
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        if (charge == null) {
            charge = new Preparation.PreparationCharge(this);
            preparationCharges.put(preparation, charge);
        }
        charge.addTaxAmount(tax, taxAmount);
    }

    
    public synchronized void removeTaxAmount(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        if (charge != null) {
            charge.removeTaxAmount(tax);
        }
    }


    public synchronized void removeAllTaxAmounts(Preparation preparation) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        if (charge != null) {
            charge.removeAllTaxAmounts();
        }        
    }


    public Long getTaxAmount(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        return charge != null ? charge.getTaxAmount(tax) : null;
    }

    
    public boolean containsTaxAmount(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        return charge != null && charge.containsTaxAmount(tax);
    }

    
    public int getTaxAmountCount(Preparation preparation) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        return charge != null ? charge.getTaxAmountCount() : 0;
    }


    /**
     * Never returns null: an empty TreeSet stands in when there is no charge or the charge has no
     * set.
     */
    public Set<Tax> getTaxAmounts(Preparation preparation) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        Set<Tax> taxAmounts = charge != null ? charge.getTaxAmounts() : null;
        return taxAmounts == null ? new TreeSet<>() : taxAmounts;
    }
    

    public synchronized void addTaxAmountCredit(Preparation preparation, Tax tax, Long taxAmount) {
        // A null amount means "no credit" for this tax, so it removes any existing credit entry
        // instead of storing null.
        if (taxAmount == null) {
            this.removeTaxAmountCredit(preparation, tax);
        } else {
            Preparation.PreparationCharge charge = preparationCharges.get(preparation);
            if (charge == null) {
                charge = new Preparation.PreparationCharge(this);
                preparationCharges.put(preparation, charge);
            }
            charge.addTaxAmountCredit(tax, taxAmount);
        }
    }

    
    public synchronized void removeTaxAmountCredit(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        if (charge != null) {
            charge.removeTaxAmountCredit(tax);
        }
    }


    public synchronized void removeAllTaxAmountsCredit(Preparation preparation) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        if (charge != null) {
            charge.removeAllTaxAmountsCredit();
        }        
    }


    public Long getTaxAmountCredit(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        return charge != null ? charge.getTaxAmountCredit(tax) : null;
    }

    
    public boolean containsTaxAmountCredit(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        return charge != null && charge.containsTaxAmountCredit(tax);
    }

    
    public int getTaxAmountCreditCount(Preparation preparation) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        return charge != null ? charge.getTaxAmountCreditCount() : 0;
    }


    /**
     * Like getTaxAmounts, this returns an empty TreeSet rather than null.
     */
    public Set<Tax> getTaxAmountsCredit(Preparation preparation) {
        Preparation.PreparationCharge charge = preparationCharges.get(preparation);
        Set<Tax> taxAmounts = charge != null ? charge.getTaxAmountsCredit() : null;
        return taxAmounts == null ? new TreeSet<>() : taxAmounts;
    }
    

    @JsonIgnore
    public java.util.Enumeration getRemovedAreas() {
        return removedAreas.elements();
    }

    
    public boolean isNew(Area area) {
        // True only for an area added since the last write of this menu that was not simply
        // re-added after a removal.
        return addedAreas.contains(area);
    }
    

    public synchronized void add(Area area) {
        if (area != null && !areas.contains(area)) {
            areas.addElement(area);
            // Re-adding an area removed since the last write cancels the removal instead of
            // listing it as new. For example, remove X then add X leaves both lists without X.
            if (!removedAreas.remove(area)) {
                addedAreas.addElement(area);
            }
            area.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }
    
 
    /**
     * For example, adding a new area X gives addedAreas [X]; removing X before a write then leaves
     * addedAreas empty and removedAreas holding [X].
     */
    public synchronized void remove(Area area) {
        if (areas.remove(area)) {
            area.getSerializer().removeDeleteVetoListener(this);
            removedAreas.addElement(area);
            addedAreas.remove(area);
            this.updated = true;
        }
    }


    /**
     * Remove all areas
     */
    public synchronized void removeAllAreas() {
        // Each area is recorded and unregistered the same way remove(Area) does it. updated is
        // raised even when no areas were held.
        for (java.util.Enumeration e = areas.elements(); e.hasMoreElements();) {
            Area area = (Area)e.nextElement();
            area.getSerializer().removeDeleteVetoListener(this);
            removedAreas.addElement(area);
            addedAreas.remove(area);
        }
        areas.removeAllElements();
        this.updated = true;
    }

    
    public boolean contains(Area area) {
        return areas.contains(area);
    }

    
    @JsonIgnore
    public java.util.Enumeration getAreas() {
        return areas.elements();
    }


    @JsonIgnore
    public int getAreaCount() {
        return areas.size();
    }

    
    /**
     * @return whether a background color is set
     */
    @JsonIgnore
    public boolean hasBackgroundColor() {
        // -1 is the "no color" marker, so a color value of -1 itself cannot be stored as a set
        // color.
        return this.backgroundColor != -1;
    }


    /**
     * @return the backgroundColor
     */
    @JsonProperty
    public int getBackgroundColor() {
        return backgroundColor;
    }


    /**
     * @param backgroundColor the backgroundColor to set
     */
    @JsonProperty
    public void setBackgroundColor(int backgroundColor) {
        if (this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            this.updated = true;
        }
    }


    @JsonIgnore
    public void removeBackgroundColor() {
        // Goes through the setter, so updated is raised only if a color was set.
        this.setBackgroundColor(-1);
    }


    /**
     * @return whether a font color is set
     */
    @JsonIgnore
    public boolean hasFontColor() {
        return this.fontColor != -1;
    }


    /**
     * @return the fontColor
     */
    @JsonProperty
    public int getFontColor() {
        return fontColor;
    }


    /**
     * @param fontColor the fontColor to set
     */
    @JsonProperty
    public void setFontColor(int fontColor) {
        if (this.fontColor != fontColor) {
            this.fontColor = fontColor;
            this.updated = true;
        }
    }


    @JsonIgnore
    public void removeFontColor() {
        this.setFontColor(-1);
    }


    /**
     * @return the iconPath
     */
    @JsonProperty
    public String getIconPath() {
        return iconPath;
    }


    /**
     * @param iconPath the iconPath to set
     */
    @JsonProperty
    public void setIconPath(String iconPath) {
        // Raises updated on every call, even when the path is unchanged.
        this.iconPath = iconPath;
        this.updated = true;
    }


    /**
     * @return the iconMimeType
     */
    @JsonIgnore
    public String getIconMimeType() {
        return iconMimeType;
    }


    /**
     * @param iconMimeType the iconMimeType to set
     */
    @JsonIgnore
    public void setIconMimeType(String iconMimeType) {
        this.iconMimeType = iconMimeType;
        this.updated = true;
    }


    /**
     * Return a unique filename for a menu icon, built from the menu id
     * and the current time along with the extension of the uploaded file.
     * @param menu
     * @param path
     * @return the filename, or an empty string if the path has no extension
     */
    public static String getIconFilename(Menu menu, String path) {
        // Example: menu id 7 and path "pics/logo.png" give "7_" plus the current milliseconds plus
        // ".png". Only the text after the last dot is kept, and a path without a dot gives "".
        String filename = "";
        if (path != null && path.length() > 0) {
            int pos = path.lastIndexOf(".");
            if (pos != -1) {
                String extension = path.substring(pos + 1);
                filename = menu.getId() + "_" + System.currentTimeMillis() + "." + extension;
            }
        }
        return filename;
    }

    /**
     * Return the filename part of the icon path.
     *
     * @return the filename, or an empty string if there is no icon path
     */
    @JsonIgnore
    public String getIconFilename() {
        // Example: "/icons/7_123.png" gives "7_123.png". Only '/' is treated as a separator, and a
        // path with no slash is returned whole.
        String filename = "";
        if (iconPath != null && iconPath.length() > 0) {
            int pos = iconPath.lastIndexOf("/");
            if (pos == -1) {
                filename = iconPath;
            } else {
                filename = iconPath.substring(pos + 1);
            }
        }
        return filename;
    }


    /**
     * @return the iconLastModifiedOnServer
     */
    @JsonIgnore
    public long getIconLastModifiedOnServer() {
        return iconLastModifiedOnServer;
    }


    /**
     * @param iconLastModifiedOnServer the iconLastModifiedOnServer to set
     */
    @JsonIgnore
    public void setIconLastModifiedOnServer(long iconLastModifiedOnServer) {
        // Raises updated unconditionally, like the other icon setters.
        this.iconLastModifiedOnServer = iconLastModifiedOnServer;
        this.updated = true;
    }


    /**
     * @return the oloIconPath
     */
    @JsonProperty
    public String getOloIconPath() {
        return oloIconPath;
    }


    /**
     * @param oloIconPath the oloIconPath to set
     */
    @JsonProperty
    public void setOloIconPath(String oloIconPath) {
        // Raises updated unconditionally, like setIconPath.
        this.oloIconPath = oloIconPath;
        this.updated = true;
    }


    /**
     * @return the oloIconMimeType
     */
    @JsonIgnore
    public String getOloIconMimeType() {
        return oloIconMimeType;
    }


    /**
     * @param oloIconMimeType the oloIconMimeType to set
     */
    @JsonIgnore
    public void setOloIconMimeType(String oloIconMimeType) {
        this.oloIconMimeType = oloIconMimeType;
        this.updated = true;
    }


    /**
     * Return a unique filename for a menu's online ordering icon, built from
     * the menu id and the current time along with the extension of the uploaded file.
     * @param menu
     * @param path
     * @return the filename, or an empty string if the path has no extension
     */
    public static String getOloIconFilename(Menu menu, String path) {
        String filename = "";
        if (path != null && path.length() > 0) {
            int pos = path.lastIndexOf(".");
            if (pos != -1) {
                String extension = path.substring(pos + 1);
                // The "_olo_" infix keeps this name distinct from the plain icon name made for the
                // same menu at the same millisecond. For example, id 7 with "a.jpg" gives "7_olo_"
                // plus the milliseconds plus ".jpg".
                filename = menu.getId() + "_olo_" + System.currentTimeMillis() + "." + extension;
            }
        }
        return filename;
    }

    /**
     * Return the filename part of the online ordering icon path.
     *
     * @return the filename, or an empty string if there is no icon path
     */
    @JsonIgnore
    public String getOloIconFilename() {
        String filename = "";
        if (oloIconPath != null && oloIconPath.length() > 0) {
            int pos = oloIconPath.lastIndexOf("/");
            if (pos == -1) {
                // Uses the same last-'/' rule as getIconFilename.
                filename = oloIconPath;
            } else {
                filename = oloIconPath.substring(pos + 1);
            }
        }
        return filename;
    }


    /**
     * @return the oloIconLastModifiedOnServer
     */
    @JsonIgnore
    public long getOloIconLastModifiedOnServer() {
        return oloIconLastModifiedOnServer;
    }


    /**
     * @param oloIconLastModifiedOnServer the oloIconLastModifiedOnServer to set
     */
    @JsonIgnore
    public void setOloIconLastModifiedOnServer(long oloIconLastModifiedOnServer) {
        this.oloIconLastModifiedOnServer = oloIconLastModifiedOnServer;
        this.updated = true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void written(EventObject eo) {
        // The pending area lists are cleared only when the written event's source is this menu, so
        // writes of other objects reported here leave them alone.
        Object source = eo.getSource();
        super.written(eo);
        if (source.equals(this)) {
            addedAreas.removeAllElements();
            removedAreas.removeAllElements();
        }
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public void deleting(EventObject eo) throws DeleteVetoException {
        Object source = eo.getSource();
        // Each check requires both the right type and current membership. A member already removed
        // through remove is never vetoed, even if an event still reaches this menu. The message is
        // built from the resource bundle with the member's name and the menu's name.
        if (source instanceof Section && sections.contains(source)) {
            String params[] = { ((Section)source).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MENU_SECTION_X_IS_PART_OF_MENU_Y", params));
        }
        if (source instanceof Schedule && schedules.contains(source)) {
            String params[] = { ((Schedule)source).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MENU_SCHEDULE_X_IS_PART_OF_MENU_Y", params));
        }
        if (source instanceof SideItem && sideItems.contains(source)) {
            String params[] = { ((SideItem)source).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MENU_SIDEITEM_X_IS_PART_OF_MENU_Y", params));
        }
        if (source instanceof AdditionalIngredient && additionalIngredients.contains(source)) {
            String params[] = { ((AdditionalIngredient)source).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MENU_ADDLINGRED_X_IS_PART_OF_MENU_Y", params));
        }
        // Membership of a preparation is tested against the charge keys, so a preparation with a
        // charge here cannot be deleted.
        if (source instanceof Preparation && preparationCharges.containsKey(source)) {
            String params[] = { ((Preparation)source).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MENU_PREPARATION_X_IS_PART_OF_MENU_Y", params));
        }
        if (source instanceof Area && areas.contains(source)) {
            String params[] = { ((Area)source).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MENU_AREA_X_IS_PART_OF_MENU_Y", params));
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void deleted(EventObject eo) {
        // Only the menu's own deletion triggers this. It unregisters from every member, so those
        // members can later be deleted without a veto, and then empties every collection and
        // pending area list.
        if (eo.getSource() == this) {
            for (java.util.Enumeration e = sections.elements(); e.hasMoreElements();) {
                Section section = (Section)e.nextElement();
                section.getSerializer().removeDeleteVetoListener(this);
            }
            for (java.util.Enumeration e = schedules.elements(); e.hasMoreElements();) {
                Schedule schedule = (Schedule)e.nextElement();
                schedule.getSerializer().removeDeleteVetoListener(this);
            }
            for (java.util.Enumeration e = sideItems.elements(); e.hasMoreElements();) {
                SideItem sideItem = (SideItem)e.nextElement();
                sideItem.getSerializer().removeDeleteVetoListener(this);
            }
            for (java.util.Enumeration e = additionalIngredients.elements(); e.hasMoreElements();) {
                AdditionalIngredient additionalIngredient = (AdditionalIngredient)e.nextElement();
                additionalIngredient.getSerializer().removeDeleteVetoListener(this);
            }
            for (java.util.Enumeration e = preparationCharges.keys(); e.hasMoreElements();) {
                Preparation preparation = (Preparation)e.nextElement();
                preparation.getSerializer().removeDeleteVetoListener(this);
            }
            for (java.util.Enumeration e = areas.elements(); e.hasMoreElements();) {
                Area area = (Area)e.nextElement();
                area.getSerializer().removeDeleteVetoListener(this);
            }
            sections.removeAllElements();
            schedules.removeAllElements();
            sideItems.removeAllElements();
            additionalIngredients.removeAllElements();
            preparationCharges.clear();
            areas.removeAllElements();
            addedAreas.removeAllElements();
            removedAreas.removeAllElements();
        }
        // Runs for every event, whether or not its source was this menu.
        super.deleted(eo);
    }

}
