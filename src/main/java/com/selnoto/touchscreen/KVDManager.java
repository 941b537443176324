/*
 * Keeps a kitchen display's queue of order cells in step with the order manager. Each order that
 * belongs to this display is wrapped in a ManagedOrder that holds a clone of the order, a snapshot
 * from its last bump and the items removed since then. The wrappers live in an active list and a
 * bumped list, each also indexed by order remote id; bump and recall move them between the two and
 * mark announcer statuses. KVDAnnouncerStatus reconciles stored statuses against current
 * quantities, and changes are sent to KVDChangeListeners. State is persisted as one index file
 * plus one file per cell under the kvd folder.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.Selection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.device.Speaker;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Receives order changes through fireChange(EventObject) and runs doTask as its TaskManager task
 * body. Most list changes take the inherited lock, and listeners are told afterwards with a
 * KVDChangeEvent.
 */
public class KVDManager extends TaskManager implements OrderManager.OrderManagerChangeListener {
    
    /**
     * Orders statuses for KVDAnnouncerStatus.statuses: RECALLED before anything else, then
     * PREPARING before ANNOUNCED. Otherwise statuses are grouped by announcer and, within one
     * announcer, ordered by original creation time, selection remote id, level, status, quantity,
     * voided and creation time. For example, a RECALLED status against a READY one gives -1
     * whatever the other fields hold.
     */
    protected static class AnnouncerStatusComparator implements Comparator<AnnouncerStatus> {
        
        @Override
        public int compare(AnnouncerStatus a, AnnouncerStatus b) {
            int c;
            // Equal statuses return 0 first so a TreeSet keeps only one of them.
            if (a.equals(b)) {
                return 0;
            } else if (a.getStatus() == AnnouncerStatus.RECALLED && b.getStatus() != AnnouncerStatus.RECALLED) {
                c = -1;
            } else if (a.getStatus() != AnnouncerStatus.RECALLED && b.getStatus() == AnnouncerStatus.RECALLED) {
                c = 1;
            } else if (a.getStatus() == AnnouncerStatus.PREPARING && b.getStatus() == AnnouncerStatus.ANNOUNCED) {
                c = -1;
            } else if (a.getStatus() == AnnouncerStatus.ANNOUNCED && b.getStatus() == AnnouncerStatus.PREPARING) {
                c = 1;
            } else if (a.getAnnouncer().equals(b.getAnnouncer())) {
                c = new Long(a.getOrigLocalCreated()).compareTo(b.getOrigLocalCreated());
                if (c == 0) {
                    c = a.getSelectionRemoteId().compareTo(b.getSelectionRemoteId());
                    if (c == 0) {
                        c = new Integer(a.getLevel()).compareTo(b.getLevel());
                        if (c == 0) {
                            c = new Integer(a.getStatus()).compareTo(b.getStatus());
                            if (c == 0) {
                                c = new Integer(a.getQuantity()).compareTo(b.getQuantity());
                                if (c == 0) {
                                    c = new Integer(a.getVoided()).compareTo(b.getVoided());
                                    if (c == 0) {
                                        c = new Long(a.getLocalCreated()).compareTo(b.getLocalCreated());
                                    }
                                }
                            }
                            
                        }
                    }
                }
            } else {
                // Different announcers are ordered by the announcer's own compareTo, and the field
                // chain above is skipped.
                c = a.getAnnouncer().compareTo(b.getAnnouncer());
            }
            // Statuses that still tie fall back to batch id and then to the object hash code, so
            // distinct objects with identical fields are not merged as duplicates unless their
            // hash codes also match.
            if (c == 0) {
                c = new Long(a.getBatchId()).compareTo(b.getBatchId());
                if (c == 0) {
                    c = new Integer(b.hashCode()).compareTo(b.hashCode());
                }
            }
            if (c == 0) {
                c = new Integer(a.hashCode()).compareTo(b.hashCode());
            }
            return c;
        }
        
    }    
    
    /**
     * Event sent to KVDChangeListeners, with this manager as its source. A null managed order is
     * what fireChange((ManagedOrder)null) sends when the whole display should be redrawn, for
     * example after a batch change or after a cell has been moved.
     */
    public class KVDChangeEvent extends EventObject {
        
        private ManagedOrder managedOrder = null;
    
        public KVDChangeEvent() {
            super(KVDManager.this);
        }
        
        public KVDChangeEvent(ManagedOrder managedOrder) {
            this();
            this.managedOrder = managedOrder;
        }

        
        /**
         * Null when the event concerns the whole display rather than one cell.
         */
        public ManagedOrder getManagedOrder() {
            return managedOrder;
        }

    }    
    
    /**
     * Carries announcer status changes instead of a cell. fireChange(AnnouncerStatus) and
     * fireChange(TreeSet) send it only when TS_KVD_SELECTION_BUMPING is on.
     */
    public class KVDAnnouncerStatusChangeEvent extends KVDChangeEvent {

        private TreeSet<AnnouncerStatus> changes = null;

        public KVDAnnouncerStatusChangeEvent() {
            super();
        }
        
        /**
         * A single status is wrapped in a new TreeSet that uses the natural ordering of
         * AnnouncerStatus, not AnnouncerStatusComparator.
         */
        public KVDAnnouncerStatusChangeEvent(AnnouncerStatus change) {
            this();
            this.changes = new TreeSet<AnnouncerStatus>();
            this.changes.add(change);
        }

        /**
         * The given set is kept as is, not copied.
         */
        public KVDAnnouncerStatusChangeEvent(TreeSet<AnnouncerStatus> changes) {
            this();
            this.changes = changes;
        }

        public TreeSet<AnnouncerStatus> getChanges() {
            return changes;
        }
        
    }
    
    /**
     * Snapshot of announcer statuses for the items on screen, built once in the constructor. It
     * gathers the main selections of the given order and of every active cell, reconciles each
     * item's stored statuses with its current quantity, and collects the displayable statuses of
     * non-combo items. It is only created through getKVDAnnouncerStatus under the lock.
     */
    public class KVDAnnouncerStatus {
        
        /**
         * Top-level main selections gathered from the given order and the active cells. The same
         * selection can be gathered twice when the given order is also in the active list.
         */
        protected final Vector<Selection> selections = new Vector<Selection>();
        /**
         * Index of every selection seen, including sides and combo members, keyed by remote id.
         * Deleted items are checked against it.
         */
        protected final TreeMap<String, Selection> selectionsByRemoteId = new TreeMap<String, Selection>();
        /**
         * Statuses to display, kept in AnnouncerStatusComparator order so recalled items come
         * first. It is filled only through addStatus.
         */
        protected final TreeSet<AnnouncerStatus> statuses = new TreeSet<AnnouncerStatus>(new AnnouncerStatusComparator()); 

        // We do not consider Hold selections when we are not on Ignore Hold mode...
        private KVDAnnouncerStatus(ManagedOrder managedOrder, boolean ignoreHold) {
            // This local set shadows the field: it holds only the statuses written to the kitchen
            // display during reconciliation, and they are sent to the store manager's fireEvent as
            // one batch when there are any.
            TreeSet<AnnouncerStatus> statuses = populateAnnouncerStatus(managedOrder, ignoreHold);
            if (!statuses.isEmpty()) {
                Manager.getStoreManager().fireEvent(statuses);
            }
        }
        
        /**
         * Combo parents are left out of the display set so that only their member items show.
         * Returns whether the status was newly added.
         */
        public boolean addStatus(Selection selection,  AnnouncerStatus status) {
            return (selection instanceof ComboSelection) ? false : statuses.add(status);
        }

        /**
         * Indexes the selection and then, recursively, its combo members or sides. This lets a
         * deleted item be recognised as still present when it sits deeper in an order.
         */
        private void addSelection(Selection selection) {
            this.selectionsByRemoteId.put(selection.getRemoteId(), selection);            
            if (selection instanceof ComboSelection) {
                for (com.selnoto.MainSelection ms : ((ComboSelection)selection).getActiveSelections()) {
                    addSelection(ms);
                }
            } else if (selection instanceof com.selnoto.MainSelection) {
                for (com.selnoto.MainSelection.Side side : ((com.selnoto.MainSelection)selection).getSides()) {
                    addSelection(side.getSelection());
                }
            }
        }
        
        /**
         * Gathers the selections and the deleted lists, indexes everything, then reconciles live
         * selections first and deleted ones second. A deleted item is zeroed only when its remote
         * id is no longer found in any live order. This keeps an item that moved to another cell
         * from losing its status.
         */
        private TreeSet<AnnouncerStatus> populateAnnouncerStatus(ManagedOrder managedOrder,  boolean ignoreHold) {
            TreeSet<AnnouncerStatus> statuses = new TreeSet<AnnouncerStatus>();
            Vector<Selection> deleted = new Vector<Selection>();
            if (managedOrder != null) {
                for (com.selnoto.MainSelection ms : managedOrder.getOrder().getActiveSelections()) {
                    this.selections.add(ms);
                }
                deleted.addAll(managedOrder.deleted);
            }
            
            // Reads the shared active list. The lock is reentrant, so callers that already hold
            // it, such as getKVDAnnouncerStatus, do not block here.
            synchronized (lock) {
                for (ManagedOrder mo : managedOrdersVector) {
                    for (com.selnoto.MainSelection ms : mo.getOrder().getActiveSelections()) {
                        this.selections.add(ms);
                    }
                    deleted.addAll(mo.deleted);
                }
            }            
            
            for (Selection selection : this.selections) {
                addSelection(selection);
            }

            statuses.addAll(populateAnnouncerStatus(this.selections, ignoreHold, false));
            if (deleted.size() > 0) {
                for (Selection selection : deleted) {
                    // For a deleted combo each member is checked on its own, because members may
                    // survive in another order while the combo itself was removed.
                    if (selection instanceof ComboSelection) {
                        for (com.selnoto.MainSelection ms : ((ComboSelection)selection).getActiveSelections()) {
                            if (!this.selectionsByRemoteId.containsKey(ms.getRemoteId())) {
                                statuses.addAll(populateAnnouncerStatus(ms, ignoreHold, true));
                            }
                        }
                    } else {
                        if (!this.selectionsByRemoteId.containsKey(selection.getRemoteId())) {
                            statuses.addAll(populateAnnouncerStatus(selection, ignoreHold, true));
                        }
                    }
                }
            }
            return statuses;
        }
        
        /**
         * Reconciles every selection in turn and merges what each one wrote.
         */
        private TreeSet<AnnouncerStatus> populateAnnouncerStatus(Iterable<? extends Selection> selections, boolean ignoreHold, boolean deleted) {
            TreeSet<AnnouncerStatus> statuses = new TreeSet<AnnouncerStatus>();
            for (Selection selection : selections) {
                statuses.addAll(populateAnnouncerStatus(selection, ignoreHold, deleted));
            }
            return statuses;
        }

        /**
         * Reconciles one item and then its sides or combo members. Only items claimed by this
         * display's announcer are handled, and only if they are not on hold (unless holds are
         * ignored). active is the wanted quantity, with 0 for deleted items. total is the quantity
         * still outstanding over all levels, where each level counts quantity minus voided. Levels
         * are walked from the highest down, voiding, adding or keeping quantity until total equals
         * active.
         */
        private TreeSet<AnnouncerStatus> populateAnnouncerStatus(Selection selection, boolean ignoreHold,  boolean deleted) {
            TreeSet<AnnouncerStatus> statuses = new TreeSet<AnnouncerStatus>();
            if ((KVDManager.this.getKitchenDisplay().belongsToAnnouncer(KVDManager.this.store, selection, false)  || (selection instanceof ComboSelection && KVDManager.this.getKitchenDisplay().belongsToAnnouncer(KVDManager.this.store, selection))) && (ignoreHold || !selection.isHold())) {
                boolean splitItem = selection.isSplitItem();
                this.selectionsByRemoteId.put(selection.getRemoteId(), selection);
                // Zero for deleted items, so every level of a removed item is voided below.
                int active = deleted ? 0 : selection.getAbsoluteQuantity();
                AnnouncerStatus level0 = KVDManager.this.getKitchenDisplay().getLatestAnnouncerStatus(selection, 0);
                // Items seen for the first time have no level 0 status. A split item copies its
                // statuses from the item it was split from. Any other live item gets a level 0
                // ANNOUNCED status for its whole quantity. Deleted items get nothing new.
                if (level0 == null) {
                    if (splitItem) {
                        TreeSet<AnnouncerStatus> splitItemStatuses = selection.copyOrigAnnouncerStatus(KVDManager.this.store, KVDManager.this.getKitchenDisplay());
                        for (AnnouncerStatus status : splitItemStatuses) {
                            KVDManager.this.getKitchenDisplay().add(status, false, true);
                        }
                        statuses.addAll(splitItemStatuses);
                    } else if (!deleted) {
                        level0 = new AnnouncerStatus(KVDManager.this.store.getBatchId(), KVDManager.this.getKitchenDisplay(), selection.getRemoteId(), AnnouncerStatus.ANNOUNCED, 0, active, 0);
                        KVDManager.this.getKitchenDisplay().add(level0, false, true);
                        statuses.add(level0);
                    }
                }
                
                // Sums the latest status of each level. For example, level 0 with quantity 3 and
                // voided 0 plus level 1 with quantity 2 and voided 1 gives a total of 4.
                int total = 0;
                for (AnnouncerStatus status : KVDManager.this.getKitchenDisplay().getLatestAnnouncerStatus(selection)) {
                    total += (status.getQuantity() - status.getVoided());
                }
                
                // Walked from the highest level down, so that reductions void the most recently
                // added quantity first.
                for (Integer level : KVDManager.this.getKitchenDisplay().getAnnouncerStatusLevels(selection).descendingSet()) {
                    AnnouncerStatus validStatus = KVDManager.this.getKitchenDisplay().getLatestAnnouncerStatus(selection, level);
                    // Deleted item: each level not yet fully voided is rewritten with voided equal
                    // to quantity. It stays displayed only if it had not been bumped.
                    if (deleted && validStatus.getQuantity() != validStatus.getVoided()) {
                        AnnouncerStatus newStatus = new AnnouncerStatus(validStatus.getBatchId(), validStatus.getAnnouncer(), validStatus.getSelectionRemoteId(), validStatus.getStatus(), validStatus.getLevel(), validStatus.getQuantity(), validStatus.getQuantity(), new Date(validStatus.getOrigLocalCreated()));
                        KVDManager.this.getKitchenDisplay().add(newStatus, false, true);
                        statuses.add(newStatus);
                        if (validStatus.getStatus() != AnnouncerStatus.BUMPED) {
                            addStatus(selection, newStatus);
                        }
                    } else if (active < total) {
                        if (!deleted) {
                            if (validStatus.getQuantity() > validStatus.getVoided()) {
                                // Void as much of the excess quantity as this status still holds...
                                AnnouncerStatus newStatus;
                                // Capped so that no more than the excess is voided. For example,
                                // with a quantity cut from 5 to 3 over level 1 (2, 0) and level 0
                                // (3, 0), total is 5: level 1 voids 2, leaving total 3, and level
                                // 0 then matches active and is kept.
                                int quantity = validStatus.getQuantity() - validStatus.getVoided();
                                if (total - active <= quantity) {
                                    quantity = total - active; 
                                } 
                                // The original creation time is carried over, so the comparator
                                // still sorts the rewritten status with the one it replaces.
                                newStatus = new AnnouncerStatus(validStatus.getBatchId(), validStatus.getAnnouncer(), validStatus.getSelectionRemoteId(), validStatus.getStatus(), validStatus.getLevel(), validStatus.getQuantity(), validStatus.getVoided() + quantity, new Date(validStatus.getOrigLocalCreated()));
                                total -= quantity;
                                KVDManager.this.getKitchenDisplay().add(newStatus, false, true);
                                statuses.add(newStatus);
                                addStatus(selection, newStatus);
                            } else {
                                addStatus(selection, validStatus);
                            }
                        }
                    } else if (active > total) {
                        // Quantity increase: the difference goes on a new ANNOUNCED level above
                        // the current maximum. For example, going from 3 to 5 adds a level of
                        // quantity 2. Setting total to active sends every lower level to the keep
                        // branch.
                        AnnouncerStatus newStatus = new AnnouncerStatus(validStatus.getBatchId(), validStatus.getAnnouncer(), validStatus.getSelectionRemoteId(), AnnouncerStatus.ANNOUNCED, KVDManager.this.getKitchenDisplay().getAnnouncerStatusMaxLevel(validStatus.getSelectionRemoteId())+1, active-total, 0);
                        KVDManager.this.getKitchenDisplay().add(newStatus, false, true);
                        statuses.add(newStatus);
                        addStatus(selection, newStatus);
                        total = active;
                    } else if (validStatus.getStatus() != AnnouncerStatus.BUMPED) {
                        addStatus(selection, validStatus);
                    }                    
                }
            }
            // Children are reconciled on their own belonging and hold checks, even when the parent
            // itself was not handled.
            if (selection instanceof com.selnoto.MainSelection) {
                for (com.selnoto.MainSelection.Side side : ((com.selnoto.MainSelection)selection).getSides()) {
                    statuses.addAll(populateAnnouncerStatus(side.getSelection(), ignoreHold, deleted));
                }
            }
            if (selection instanceof ComboSelection) {
                statuses.addAll(populateAnnouncerStatus(((ComboSelection)selection).getActiveSelections(), ignoreHold, deleted));
            }
            return statuses;
        }

        /**
         * Also finds sides and combo members, because all of them are indexed.
         */
        public Selection getSelection(String remoteId) {
            return this.selectionsByRemoteId.get(remoteId);
        }
        
        public TreeSet<AnnouncerStatus> getStatuses() {
            return statuses;
        }
    }

    /**
     * One cell on the display. order is a clone of the customer order with held items removed
     * (unless holds are ignored). origOrder is the snapshot taken at creation or at the last bump,
     * with a backup manager bound to it. deleted holds the items removed or reduced since then.
     * remoteIds records every item that belonged to the cell. When remoteIdsFilter is not empty,
     * the cell shows only those items.
     */
    public class ManagedOrder extends MappableAdapter implements Comparable {

        /**
         * Unique cell number taken from seqNo. It also names the cell's storage file.
         */
        protected long id = -1L;
        protected final Vector<Selection> deleted = new Vector<Selection>();
        protected CustomerOrder origOrder = null;
        protected CustomerOrder order = null;
        protected OrderBackupManager orderTablesBackupManager = null;
        /**
         * When the cell was created. getAverageTimePerOrder measures from here to wasBumped.
         */
        protected Date displayed = new Date();
        /**
         * Set only when KVDManager.bump actually moves the cell into the bumped list.
         */
        protected Date wasBumped = null;
        protected final TreeSet<String> remoteIds = new TreeSet<String>();
        /**
         * Empty means every item of the order is shown. add fills it in new-items-new-cell mode.
         */
        protected final TreeSet<String> remoteIdsFilter = new TreeSet<String>();
    
        public ManagedOrder() {
            // The static FILENAME string serves as the monitor for the static seqNo counter, so
            // ids stay unique across all cells.
            synchronized(FILENAME) {
                this.id = KVDManager.seqNo++;
            }
        }
        
        /**
         * Makes two separate clones, one for the snapshot and one for the displayed order. The
         * loop walks the caller's order but removes held items only from the displayed clone, so
         * the snapshot keeps them.
         */
        public ManagedOrder(CustomerOrder order) {
            this();
            setOrigOrder(Manager.getOrderManager().cloneOrder(order));
            this.order = Manager.getOrderManager().cloneOrder(order);      
            for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                addSelectionWasPartOfOrder(selection, this.order);
            }   
        }

        @Override
        public void read(MappingFactory factory, Map value) throws Exception {
            super.read(factory, value);
            
            synchronized (ManagedOrder.this) {
                this.id = factory.getLong(value, "id");
                synchronized (FILENAME) {
                    if (this.id >= KVDManager.seqNo) {
                        KVDManager.seqNo = this.id + 1;
                    }
                }
    
                if (value.get("origOrder") != null) {
                    CustomerOrder origOrder = new CustomerOrder(KVDManager.this.store, -1L);
                    origOrder.read(factory, (Map)value.get("origOrder"));
                    setOrigOrder(origOrder);
                }
    
                if (value.get("order") != null) {
                    this.order = new CustomerOrder(KVDManager.this.store, -1L);
                    this.order.read(factory, (Map)value.get("order"));
                }
                
                this.displayed = factory.getDate(value, "displayed");
                this.wasBumped = factory.getDate(value, "wasBumped");
                
                remoteIds.clear();
                if (value.get("remoteIds") != null) {
                    remoteIds.addAll((ArrayList)value.get("remoteIds"));
                }
                
                remoteIdsFilter.clear();
                if (value.get("remoteIdsFilter") != null) {
                    remoteIdsFilter.addAll((ArrayList)value.get("remoteIdsFilter"));
                }
                
                if (value.get("deleted") != null) {
                    for (Map map : (ArrayList<Map>)value.get("deleted")) {
                        map.put("customerOrder", this.order);
                        deleted.add(factory.create(Selection.class, map));
                    }
                } else {
                    this.deleted.clear();
                }
            }
        }
        
        @Override
        public Map write(MappingFactory factory, boolean all) {
            Map map = super.write(factory, all);
            factory.put(map, "id", this.id);
            if (this.origOrder != null) {
                map.put("origOrder", this.origOrder.write(factory, all));
            }
            if (this.order != null) {
                map.put("order", this.order.write(factory, all));
            }
            factory.put(map, "displayed", this.displayed);
            factory.put(map, "wasBumped", this.wasBumped);
            
            if (!remoteIds.isEmpty()) {
                map.put("remoteIds", new ArrayList<String>(remoteIds));
            }
            if (!remoteIdsFilter.isEmpty()) {
                map.put("remoteIdsFilter", new ArrayList<String>(remoteIdsFilter));
            }
            
            if (!this.deleted.isEmpty()) {
                ArrayList list = new ArrayList();
                map.put("deleted", list);
                
                for (Selection s : this.deleted) {
                    list.add(s.write(factory, all));
                }
            }
            
            return map;
        }        
        
        public long getId() {
            return this.id;
        }
        
        /**
         * Uses ignoreHold true, so held items also have to carry one of the statuses.
         */
        public boolean hasStatus(Integer... statuses) {
            return hasStatus(true, statuses);
        }

        public boolean hasStatus(boolean ignoreHold, Integer... statuses) {
            return hasStatus(ignoreHold, Arrays.asList(statuses));
        }
        
        /**
         * True when every active main selection carries one of the statuses. A failing selection
         * that is held counts only when ignoreHold is true. An order with no active selections
         * gives true.
         */
        public boolean hasStatus(boolean ignoreHold, List<Integer> statuses) {
            boolean hasStatus = true;
            for (com.selnoto.MainSelection mainSelection : this.order.getActiveSelections()) {
                if (!hasStatus(mainSelection, statuses) && (ignoreHold || !mainSelection.isHold())) {
                    hasStatus = false;
                    break;
                }
            }
            return hasStatus;
        }
        
        public boolean hasStatus(Selection selection, Integer... statuses) {
            return hasStatus(selection, Arrays.asList(statuses));
        }
        
        /**
         * An item passes when this cell filters it out, when it is not this display's, or when its
         * current status is in the list. All its active sides and combo members must then pass
         * too. For example, a READY main item with a PREPARING side fails a check for READY alone.
         */
        public boolean hasStatus(Selection selection, List<Integer> statuses) {
            boolean hasStatus = (
                    (!remoteIdsFilter.isEmpty() && !remoteIdsFilter.contains(selection.getRemoteId())) || 
                    !KVDManager.this.getKitchenDisplay().belongsToAnnouncer(KVDManager.this.store, selection, false) || 
                    statuses.contains(selection.getAnnouncerStatus(KVDManager.this.store, KVDManager.this.getKitchenDisplay()))
                );
            
            if (hasStatus && selection instanceof com.selnoto.MainSelection) {
                for (com.selnoto.MainSelection.Side side : ((com.selnoto.MainSelection)selection).getActiveSides()) {
                    if (!hasStatus(side.getSelection(), statuses)) {
                        hasStatus = false;
                        break;
                    }
                }
            }
            if (hasStatus && selection instanceof ComboSelection) {
                for (com.selnoto.MainSelection ms : ((ComboSelection)selection).getActiveSelections()) {
                    if (!hasStatus(ms, statuses)) {
                        hasStatus = false;
                        break;
                    }
                }
            }
            return hasStatus;
        }

        public Date getDisplayed() {
            return this.displayed;
        }
        
        /**
         * Linear scan of the removed items by remote id.
         */
        public boolean containsSelectionDeleted(final String remoteId) {
            boolean found = false;
            for (Enumeration e = this.deleted.elements(); e.hasMoreElements(); ) {
                if (((Selection)e.nextElement()).getRemoteId().equals(remoteId)) {
                    found = true;
                    break;
                }
            }
            return found;
        }
        
        public boolean containsSelectionOriginally(final String remoteId) {
            return this.origOrder.contains(remoteId);
        }

        public boolean containsSelectionCurrently(String remoteId) {
            return this.order.contains(remoteId);
        }

        /**
         * Looks in the current order first, then in the snapshot, then in the removed items, so an
         * item removed since the last bump is still found.
         */
        public boolean containsSelection(String remoteId) {
            boolean found = containsSelectionCurrently(remoteId);
            if (!found) {
                found = containsSelectionOriginally(remoteId);
            }
            if (!found) {
                found = containsSelectionDeleted(remoteId);
            }
            return found;
        }

        public Selection getSelectionDeleted(final String remoteId) {
            Selection selectionDeleted = null;
            for (Enumeration e = this.deleted.elements(); e.hasMoreElements(); ) {
                Selection s = (Selection)e.nextElement();
                if (s.getRemoteId().equals(remoteId)) {
                    selectionDeleted = s;
                    break;
                }
            }
            return selectionDeleted;
        }
        
        public Selection getSelectionOriginally(final String remoteId) {
            return this.origOrder.getSelection(remoteId);
        }

        public Selection getSelectionCurrently(String remoteId) {
            return this.order.getSelection(remoteId);
        }

        /**
         * Uses the same fallback order as containsSelection: current, then snapshot, then removed.
         */
        public Selection getSelection(String remoteId) {
            Selection selection = getSelectionCurrently(remoteId);
            if (selection == null) {
                selection = getSelectionOriginally(remoteId);
            }
            if (selection == null) {
                selection = getSelectionDeleted(remoteId);
            }
            return selection;
        }
       
        /**
         * Applies a new version of the order under the lock. The current clone is bound to a
         * backup so the removals can be computed against the new clone. Then the wasPartOfOrder
         * ids and hold removal are applied to the new clone, quantity cuts are recorded, and
         * removed items are added from their backup copies. Only after all that is the old clone
         * released and replaced. The finally block releases the backup even when a step throws.
         */
        public void change(CustomerOrder order) {
            synchronized (lock) {
                CustomerOrder clone = Manager.getOrderManager().cloneOrder(order);
                OrderBackupManager orderBackupManager = new OrderBackupManager();
                try {
                    orderBackupManager.setOrder(this.order);
                    
                    Vector<Selection> deleteds = orderBackupManager.getDeletedSelectionsVector(clone);
                    
                    for (com.selnoto.MainSelection ms : order.getSelections()) {
                        addSelectionWasPartOfOrder(ms, clone);
                        checkDeleted(ms, orderBackupManager);
                    }
                    
                    for (Enumeration e = deleteds.elements(); e.hasMoreElements(); ) {
                        Selection s =  (Selection)e.nextElement();
                        // The removed item is taken from the backup, since it no longer exists in
                        // the new clone.
                        Selection b = orderBackupManager.getBackupOrderSelection(s);
                        if (b != null) {
                            // If we have deleted child... we do not add them because we will delete the parent only.
                            if (!(s.getParent() instanceof Selection) || !deleteds.contains((Selection)s.getParent())) {
                                addDeleted(b);
                            }
                        }
                    }

                    if (this.order != null) {
                        this.order.release();
                    }
                    this.order = clone;
                } finally {
                    orderBackupManager.release();
                } 
            }
        }
        
        /**
         * Removes from the given order the item with the same remote id as s, detaching it from
         * the right kind of parent: the order itself, a combo or a main selection. Nothing happens
         * when the item is not found.
         */
        private void removeSelection(CustomerOrder order, Selection s) {
            if (s.getParent() instanceof CustomerOrder) {
                com.selnoto.MainSelection remove = (com.selnoto.MainSelection)order.getSelection(s.getRemoteId());
                if (remove != null) {
                    order.remove(remove);
                }
            } else if (s.getParent() instanceof ComboSelection) {
                MainSelection remove = (MainSelection)order.getSelection(s.getRemoteId(), true);
                if (remove != null) {
                    ((ComboSelection) remove.getParent()).remove(remove);
                }
            } else if (s.getParent() instanceof MainSelection) {
                SideSelection remove = (SideSelection)order.getSelection(s.getRemoteId(), true);
                if (remove != null) {
                    ((MainSelection) remove.getParent()).remove(remove);
                }
            }             
        }
        
        /**
         * Records the item as part of this cell, or, when it is held and holds are not ignored,
         * takes it out of the given order. Children are visited either way, so sides and combo
         * members of a held item are also recorded or removed one by one.
         */
        private void addSelectionWasPartOfOrder(Selection s, CustomerOrder order) {
            if (!s.isHold() || KVDManager.this.getKitchenDisplay().isIgnoreHold()) {
                this.remoteIds.add(s.getRemoteId());
            } else {
                // This item is HOLD... We remove it from the order so when this is rendered it is not present.
                removeSelection(order, s);
            }
            
            if (s instanceof ComboSelection) {
                for (com.selnoto.MainSelection ms : ((ComboSelection)s).getActiveSelections()) {
                    addSelectionWasPartOfOrder(ms, order);
                }
            } else if (s instanceof com.selnoto.MainSelection) {
                for (com.selnoto.MainSelection.Side ms : ((com.selnoto.MainSelection)s).getSides()) {
                    addSelectionWasPartOfOrder(ms.getSelection(), order);
                }
            }
        }

        public boolean wasPartOfOrder(String remoteId) {
            return this.remoteIds.contains(remoteId);
        }
        
        public boolean removeWasPartOfOrder(String remoteId) {
            return this.remoteIds.remove(remoteId);
        }        

        /**
         * Records a quantity cut on an item that is otherwise equivalent to its backup as a
         * removed entry for the cut amount. For example, a backup quantity of 4 and a current
         * quantity of 1 give -3, and the removed copy gets quantity 3. When the item itself is
         * recorded, its children are not checked.
         */
        protected boolean checkDeleted(Selection s, OrderBackupManager orderBackupManager) {
            boolean deleted = false;
            synchronized (lock) {
                if (kitchenDisplay.belongsToAnnouncer(store, s) ) {
                    Selection b = orderBackupManager.getBackupOrderSelection(s);
                    if (b != null && s.getAbsoluteQuantity() != b.getAbsoluteQuantity() && s.isEquivalent(b, false, false, false, false, false, false, true, true, false)) {
                        int newQty =  s.getAbsoluteQuantity() - b.getAbsoluteQuantity();
                        if (newQty < 0) {
                            addDeleted(s).setQuantity(-1 * newQty);
                            deleted = true;
                        }
                    }
                }   

                if (!deleted) {
                    if (s instanceof com.selnoto.MainSelection) {
                        for (com.selnoto.MainSelection.Side ms : ((com.selnoto.MainSelection)s).getActiveSides()) {
                            checkDeleted(ms.getSelection(), orderBackupManager);
                        }
                    } 
                    if (s instanceof ComboSelection) {
                        for (com.selnoto.MainSelection ms : ((ComboSelection)s).getActiveSelections()) {
                            checkDeleted(ms, orderBackupManager);
                        }
                    }
                }
            }
            return deleted;
        }

        /**
         * Copies the removed item against the order currently held by the cell. Main selections
         * are cloned by the order manager, and side selections are copied property by property
         * under the same remote id. The group id is cleared, and the quantity starts at the item's
         * absolute quantity, which checkDeleted may then overwrite.
         */
        protected Selection addDeleted(Selection s) {
            synchronized (lock) {
                Selection d = null;
                if (s instanceof com.selnoto.MainSelection) {
                    d = Manager.getOrderManager().cloneSelection(this.order, (com.selnoto.MainSelection) s, true);
                } else if (s instanceof SideSelection) {
                    d = new SideSelection(this.order);
                    d.copySelectionProperties(s);
                    d.setRemoteId(s.getRemoteId());
                    
                }

                d.setSelectionGroupRemoteId(null);
                d.setQuantity(s.getAbsoluteQuantity());

                this.deleted.addElement(d);
                return d;
            }
        }        
        
        /**
         * Decides whether an order change touches a bumped cell. The incoming order first takes
         * this cell's terminal and quick-sale flag, so those fields never count as a change. The
         * whole order is compared first; failing that, each main selection of this display is
         * checked. A new item that already sits in another cell is skipped. A split item whose
         * original was removed from this order ends the search with no update.
         */
        public boolean isBumpedOrderUpdated(CustomerOrder order) {
            synchronized (lock) {
                boolean update;
                OrderBackupManager backup = new OrderBackupManager();
                try {
                    // This changes the caller's order object, not a copy.
                    order.setTerminal(this.order.getTerminal());
                    order.setQuickSale(this.order.isQuickSale());
                    backup.setOrder(this.order);
                    
                    update = backup.isUpdated(order, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
                    if (!update) {
                        for (com.selnoto.MainSelection ms : order.getSelections()) {
                            if (KVDManager.this.kitchenDisplay.belongsToAnnouncer(KVDManager.this.store, ms) && backup.isUpdated(ms, false, false, false, true, false, false, false, false, true)) {
                                if (backup.getBackupOrderSelection(ms) == null) {
                                    Vector<ManagedOrder> managedOrBumped = KVDManager.this.getManagedOrBumpedOrders(ms.getRemoteId());    
                                    // The new item already belongs to some other cell, or to more
                                    // than one cell, so it does not count as an update of this
                                    // one.
                                    if (!managedOrBumped.isEmpty() && (managedOrBumped.size() != 1 || managedOrBumped.firstElement() != this)) {
                                        continue;
                                    }
                                    // Applies only to split items that no cell holds and whose
                                    // multiplier is not 10000.
                                    if (ms.getMultiplier() != 10000 && ms.isSplitItem() && managedOrBumped.isEmpty()) {
                                        boolean found = false;
                                        for (com.selnoto.MainSelection orig : backup.getDeletedMainSelectionsVector(order)) {
                                            if (orig.getRemoteId().equals(ms.getOrigRemoteId())) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (found) {
                                            // A split item from a deleted selection that no managed or bumped order holds: stop here, no update.
                                            break;
                                        }
                                    }
                                }
                                update = true;
                                break;
                            }
                        }
                    }
                } finally {
                    backup.release();
                }
                
                Log.p("isBumpedOrderUpdated: " + update + " (Order: " + order.getName() + ", ID: " + order.getId() + ")");
                return update;
            }
        } 
        
        /**
         * Drops and releases the first removed entry with this remote id, if there is one.
         */
        public void removeDeleted(String remoteId) {
            synchronized (lock) {
                Selection d = null;
                for (Selection s : this.deleted) {
                    if (remoteId.equals(s.getRemoteId())) {
                        d = s;
                        break;
                    }
                }
                if (d != null) {
                    this.deleted.remove(d);
                    d.release();
                }
            }
        }        

        /**
         * Releases every removed copy before clearing the list, because the copies were cloned for
         * this cell alone.
         */
        public void releaseDeleted() {
            synchronized (lock) {
                for (Enumeration e = this.deleted.elements(); e.hasMoreElements(); ) {
                    ((Selection)e.nextElement()).release();
                }
                this.deleted.clear();
            }
        }
        
        /**
         * Frees everything the cell holds: removed copies, the snapshot with its backup manager,
         * and the order clone.
         */
        public void release() {
            synchronized (lock) {
                releaseDeleted();
                setOrigOrder(null);
                if (this.order != null) {
                    this.order.release();
                }
                this.order = null;
            }
        }

        /**
         * Replaces the snapshot. The old one and its backup manager are released first, and a new
         * backup manager is bound to the new snapshot. Passing null leaves both empty. bump uses
         * this backup manager to print only the changes.
         */
        private void setOrigOrder(CustomerOrder origOrder) {
            if (this.origOrder != null) {
                this.origOrder.release();
                this.origOrder = null;
            }
            if (this.orderTablesBackupManager != null) {
                this.orderTablesBackupManager.release();
                this.orderTablesBackupManager = null;
            }
            if (origOrder != null) {
                this.origOrder = origOrder;
                this.orderTablesBackupManager = new OrderBackupManager();
                this.orderTablesBackupManager.setOrder(this.origOrder);
            }
        }

        public CustomerOrder getOrigOrder() {
            return origOrder;
        }
        
        /**
         * Takes an item out of the snapshot through its parent, releases it, and rebinds the
         * backup manager to the changed snapshot. The remote id is expected to exist in the
         * snapshot.
         */
        public void removeFromOrigOrder(String remoteId) {
            if (this.origOrder != null) {
                Selection s = this.origOrder.getSelection(remoteId, true);
                if (s.getParent() instanceof CustomerOrder) {
                    this.origOrder.remove((com.selnoto.MainSelection)s);                    
                } else if (s.getParent() instanceof com.selnoto.MainSelection) {
                    ((com.selnoto.MainSelection)s.getParent()).remove(s);                    
                } else if (s.getParent() instanceof com.selnoto.ComboSelection) {
                    ((com.selnoto.ComboSelection)s.getParent()).remove(s);                    
                }
                s.release();
            }
            if (this.orderTablesBackupManager != null) {
                this.orderTablesBackupManager.setOrder(this.origOrder);
            }
        }

        public CustomerOrder getOrder() {
            return order;
        }

        public OrderBackupManager getOrderBackupManager() {
            return orderTablesBackupManager;
        }

        public TreeSet<String> getRemoteIdsFilter() {
            return remoteIdsFilter;
        }

        public Vector<Selection> getDeleted() {
            return deleted;
        }

        public boolean wasBumped() {
            return this.wasBumped != null;
        }
        
        /**
         * Needs both membership in the bumped list and a BUMPED status on every item.
         */
        public boolean isBumped() {
            return KVDManager.this.isBumped(this) && hasStatus(AnnouncerStatus.BUMPED);
        }

        /**
         * Bumps the cell under the lock. When asked and TS_KVD_PRINT_ON_BUMP is set, it first
         * prints through a temporary changes-only printer that copies this display's areas, order
         * areas, recipes and order types. Afterwards the removed items are dropped and the
         * snapshot is reset to the current order. The cell then moves to the bumped list, and
         * wasBumped is set only if that move happens. Returns whether the cell was moved.
         */
        public boolean bump(boolean printOnBump) {
            boolean bumped = false;
                        
            synchronized (lock) {
                if (printOnBump && Configuration.getBooleanParam("TS_KVD_PRINT_ON_BUMP")) {
                    Vector<Announcer> printers = new Vector<Announcer>();
                    Printer printer = null;
                    boolean release = false;

                    OrderBackupManager orderTablesBackupManager = this.orderTablesBackupManager;
                    printer = new Printer(-1L);
                    printer.setName(KVDManager.this.kitchenDisplay.getName());
                    printer.setChangesOnly(true);

                    for (com.selnoto.Area area : KVDManager.this.kitchenDisplay.getAreas()) {
                        printer.add(area);
                    }
                    for (com.selnoto.Area orderArea : KVDManager.this.kitchenDisplay.getOrderAreas()) {
                        printer.addOrderArea(orderArea);
                    }
                    for (com.selnoto.Recipe recipe : KVDManager.this.kitchenDisplay.getRecipes()) {
                        printer.add(recipe);
                    }
                    for (Integer orderType : KVDManager.this.kitchenDisplay.getOrderTypes()) {
                        printer.addOrderType(orderType);
                    }

                    // With no change against the snapshot, the print compares against a backup of
                    // an empty new order instead, so the whole order is printed rather than
                    // nothing.
                    if (!this.orderTablesBackupManager.isUpdated(this.order, true, false, false, false, false)) {
                        CustomerOrder backup = Manager.getOrderManager().newOrder();

                        orderTablesBackupManager = new OrderBackupManager();
                        orderTablesBackupManager.setOrder(backup);
                        backup.release();

                        release = true;
                    }

                    printers.add(printer);

                    Manager.runPrinterManager(this.order, KVDManager.this.terminal, orderTablesBackupManager, printers, false, false, true);                
                    if (release) {
                        orderTablesBackupManager.release();
                    }
                }
                
                // This happens after printing, because the print needs the old snapshot to find
                // changes.
                releaseDeleted();
                setOrigOrder(null);
                if (this.order != null) {
                    setOrigOrder(Manager.getOrderManager().cloneOrder(this.order));
                }
    
                // Move it to the bumped orders; only then it counts as bumped.
                if (KVDManager.this.bump(this)) {
                    this.wasBumped = new Date();
                    bumped = true;
                }
           
            }
            return bumped;
        }        
        
        /**
         * Marks every active main selection that is READY as BUMPED without applying the cell
         * filter. With TS_KVD_MOVE_ORDER_WHEN_READY set, the cell is then moved behind the ready
         * cells after it. Returns true only when the cell was moved.
         */
        public boolean bumpReadyItemsOnly() {
            boolean bumped = false;            
            synchronized (lock) {
                boolean onlyReady = false;
                for (com.selnoto.MainSelection ms : this.order.getActiveSelections()) {
                    if (hasStatus(ms, AnnouncerStatus.READY)) {
                        KVDManager.this.markStatus(KVDManager.this.kitchenDisplay, ms, AnnouncerStatus.BUMPED);
                        onlyReady = true;
                    }
                }
               
                if (onlyReady && Configuration.getBooleanParam("TS_KVD_MOVE_ORDER_WHEN_READY")) {
                    bumped = KVDManager.this.moveBehindReadyManagedOrder(this);
                }
            }
            return bumped;
        }        

        /**
         * Cells sort like their orders. The lock keeps the two orders from being swapped by change
         * while they are compared.
         */
        @Override
        public int compareTo(Object o) {
            synchronized (lock) {
                return this.getOrder().compareTo(((ManagedOrder)o).getOrder());
            }
        }        

    }

    /**
     * Name of the index file and also the monitor that guards seqNo.
     */
    public static final String FILENAME = "KVDManager.dat";
    /**
     * Used by fireChange to beep when orders arrive.
     */
    private static final Speaker speaker = NativeLookup.create(Speaker.class);
    /**
     * Next cell id. It is shared by all cells and raised by read so restored ids are not reused.
     */
    private static long seqNo = 0;
    /**
     * Folder prefix for the index file and for each cell file.
     */
    public static final String kvdPathPrefix = "kvd" + FileSystemStorage.getInstance().getFileSystemSeparator();
    /**
     * Hold release times mapped to the remote ids of orders to refresh at that time. fireChange
     * fills it and refresh drains it.
     */
    protected final TreeMap<Date, TreeSet<String>> refresh = new TreeMap<Date, TreeSet<String>>();
    protected Store store = null;
    protected Terminal terminal = null;
    protected KitchenDisplay kitchenDisplay = null;
    /**
     * Active cells grouped by order remote id, since one order can have several cells in
     * new-items-new-cell mode. add and remove keep it in step with managedOrdersVector.
     */
    protected final Hashtable<String, Vector<ManagedOrder>> managedOrders = new Hashtable<String, Vector<ManagedOrder>>();
    /**
     * Active cells in display order. moveReadyManagedOrder and moveBehindReadyManagedOrder reorder
     * it.
     */
    protected final Vector<ManagedOrder> managedOrdersVector = new Vector<ManagedOrder>();
    protected final Hashtable<String, Vector<ManagedOrder>> bumpedOrders = new Hashtable<String, Vector<ManagedOrder>>();
    /**
     * Bumped cells, most recent first, since bump inserts at index 0. recall takes from the front
     * and recallLast from the back.
     */
    protected final Vector<ManagedOrder> bumpedOrdersVector = new Vector<ManagedOrder>();
    protected final Hashtable<String, NameChange> nameChangeOrders = new Hashtable<String, NameChange>();
    protected final Vector<KVDChangeListener> changeListeners = new Vector<KVDChangeListener>();
    /**
     * Ids of cells whose files write must rewrite even though they already exist. write clears it.
     */
    protected final ArrayList<Long> forceWrite = new ArrayList<Long>();
    protected boolean initialized = false;
    /**
     * Batch the stored cells belong to. A different batch passed to setBatchId clears everything.
     */
    protected long batchId =-1;
    protected boolean bumpSupport = true;
    protected boolean areaSupport = true;
    
    

    /**
     * Fields are set before loading so that restored cells can refer to this store and display.
     */
    public KVDManager(Store store, Terminal terminal, KitchenDisplay kitchenDisplay) {
        super();

        this.store = store;
        this.terminal = terminal;
        this.kitchenDisplay = kitchenDisplay;
        loadManager(kvdPathPrefix + FILENAME);
    }

    public KitchenDisplay getKitchenDisplay() {
        return this.kitchenDisplay;
    }

    public KVDAnnouncerStatus getKVDAnnouncerStatus(boolean ignoreHold) {
        return getKVDAnnouncerStatus(null, ignoreHold);
    }
    
    /**
     * Built under the lock because the constructor reads the active list and writes statuses.
     * Callers in this class discard the result and use it only for the reconciliation and the
     * store event.
     */
    public KVDAnnouncerStatus getKVDAnnouncerStatus(ManagedOrder order, boolean ignoreHold) {
        synchronized (lock) {
            return new KVDAnnouncerStatus(order, ignoreHold);
        }
    }    
    
    /**
     * Removes and returns the order ids whose hold time has passed. For example, with entries at
     * 10:00 and 10:05 and a call at 10:03, the ids of 10:00 are returned and the 10:05 entry
     * stays. The same id can appear more than once.
     */
    public ArrayList<String> refresh() {
        ArrayList<String> remoteIds;
        synchronized (this.refresh) {
            remoteIds = new ArrayList<String>();
            if (!this.refresh.isEmpty()) {
                Date date = new Date();
                if (this.refresh.firstKey().getTime() < date.getTime()) {
                    while(!this.refresh.isEmpty() && this.refresh.firstKey().getTime() < date.getTime()) {
                        remoteIds.addAll(this.refresh.firstEntry().getValue());
                        this.refresh.remove(this.refresh.firstKey());
                    }
                } 
            }
        }
        return remoteIds;
    }    
    
    /**
     * When the cell is done (READY, BUMPED or RECALLED) and the cell before it is not, it moves to
     * the first position holding a cell that is not done. For example, [A, B, C] with only C ready
     * becomes [C, A, B]. The first cell is never moved.
     */
    public boolean moveReadyManagedOrder(final ManagedOrder managedOrder) {
        boolean moved = false;
        synchronized (lock) {
            if (managedOrder.hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                int index = this.managedOrdersVector.indexOf(managedOrder);
                ManagedOrder one = (index > 0) ? this.managedOrdersVector.elementAt(index - 1) : null;
                if (one != null && !one.hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                    for (int i = 0; i < this.managedOrdersVector.size(); i++) {
                        if (!this.managedOrdersVector.elementAt(i).hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                            this.managedOrdersVector.remove(index);
                            this.managedOrdersVector.insertElementAt(managedOrder, i);
                            moved = true;
                            break;
                        }
                    }
                }
            }
        }
        return moved;
    }    
    
    /**
     * When the cell after this one is done, this cell moves back past the done cells. For example,
     * [A, B] with B ready becomes [B, A] through the last-place branch. Nothing happens when the
     * cell is last or not listed.
     */
    public boolean moveBehindReadyManagedOrder(final ManagedOrder managedOrder) {
        boolean moved = false;
        synchronized (lock) {
            int index = this.managedOrdersVector.indexOf(managedOrder);
            ManagedOrder one = (index < 0 || index == this.managedOrdersVector.size()-1) ? null : this.managedOrdersVector.elementAt(index + 1);
            if (one != null && one.hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                for (int i = index+1; i < this.managedOrdersVector.size(); i++) {
                    if (!this.managedOrdersVector.elementAt(i).hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                        this.managedOrdersVector.remove(index);
                        this.managedOrdersVector.insertElementAt(managedOrder, i);
                        moved = true;
                        break;
                    }
                }
                // All the orders behind it are ready, so it goes last...
                if (!moved) {
                    this.managedOrdersVector.remove(index);
                    this.managedOrdersVector.insertElementAt(managedOrder, this.managedOrdersVector.size());
                    moved = true;
                }
            }
        }
        return moved;
    }        
        
    public void clearOrderTables() {
        synchronized (lock) {
            ManagedOrder managedOrder;
            for (Enumeration v = this.managedOrdersVector.elements(); v.hasMoreElements(); ) {
                managedOrder = (ManagedOrder) v.nextElement();
            }
        }
    }    
    
    /**
     * Active cells come first, then bumped ones. A cell matches when the item is in its current
     * order, its snapshot or its removed list.
     */
    public Vector<ManagedOrder> getManagedOrBumpedOrders(String remoteId) {
        Vector<ManagedOrder> managedOrBumped = new Vector<ManagedOrder>(); 
        synchronized (lock) {
            for (Enumeration e = this.managedOrdersVector.elements(); e.hasMoreElements();) {
                ManagedOrder mo = (ManagedOrder) e.nextElement();
                if (mo.containsSelection(remoteId)) {
                    managedOrBumped.addElement(mo);
                }
            }            
            
            for (Enumeration e = this.bumpedOrdersVector.elements(); e.hasMoreElements();) {
                ManagedOrder bo = (ManagedOrder) e.nextElement();
                if (bo.containsSelection(remoteId)) {
                    managedOrBumped.addElement(bo);
                }
            }            
        }
        return managedOrBumped;
    }    
    /**
     * Finds cells that recorded this item. When more than one does, every cell that no longer
     * holds the item forgets it and releases its removed copy. Those cells are still in the
     * returned list.
     */
    public Vector<ManagedOrder> getManagedOrBumpedWasPartOfOrder(String remoteId) {
        Vector<ManagedOrder> managedOrBumped = new Vector<ManagedOrder>(); 
        synchronized (lock) {
            for (Enumeration e = this.managedOrdersVector.elements(); e.hasMoreElements();) {
                ManagedOrder mo = (ManagedOrder) e.nextElement();
                if (mo.wasPartOfOrder(remoteId)) {
                    managedOrBumped.addElement(mo);
                }
            }            
            
            for (Enumeration e = this.bumpedOrdersVector.elements(); e.hasMoreElements();) {
                ManagedOrder bo = (ManagedOrder) e.nextElement();
                if (bo.wasPartOfOrder(remoteId)) {
                    managedOrBumped.addElement(bo);
                }
            }            
            
            if (managedOrBumped.size() > 1) {
                for (ManagedOrder ma : managedOrBumped) {
                    if (!ma.containsSelectionCurrently(remoteId)) {
                        ma.removeWasPartOfOrder(remoteId);
                        ma.removeDeleted(remoteId);
                    }
                }
            }
        }
        return managedOrBumped;
    }    

    /**
     * First active cell whose order has this name, or null.
     */
    public ManagedOrder  getManagedOrderByOrderName(String name) {
        synchronized (lock) {
            for (Enumeration e = this.managedOrdersVector.elements(); e.hasMoreElements();) {
                ManagedOrder mo = (ManagedOrder) e.nextElement();
                if (mo.order.getName().equals(name)) {
                    return mo;
                }
            }            
            return null;
        }
    }    
    
    /**
     * Runs later on the task executor. A new batch releases every cell, saves the empty state and
     * asks listeners to redraw. Repeating the current batch does nothing. Failures are only
     * logged.
     */
    public void setBatchId(final long batchId) {
        this.taskExecutor.execute(new Runnable() {
            public void run() {
                try {
                    synchronized (lock) {
                        if (KVDManager.this.batchId != batchId) {
                            release();
                            KVDManager.this.batchId = batchId;
                            saveManager(FILENAME);
                            fireChange((ManagedOrder)null);
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);  
                }
            }
        });
    }
    
    /**
     * Releases every cell, both active and bumped, and clears all four collections.
     */
    public void release() {
        synchronized (lock) {
            for (Iterator<Vector<ManagedOrder>> i = this.managedOrders.values().iterator(); i.hasNext(); ) {
                for (Iterator<ManagedOrder> j = i.next().iterator(); j.hasNext(); ) {
                    j.next().release();
                }
            }
            this.managedOrders.clear();
            this.managedOrdersVector.clear();

            for (Iterator<Vector<ManagedOrder>> i = this.bumpedOrders.values().iterator(); i.hasNext(); ) {
                for (Iterator<ManagedOrder> j = i.next().iterator(); j.hasNext(); ) {
                    j.next().release();
                }
            }
            this.bumpedOrders.clear();
            this.bumpedOrdersVector.clear();
        }
    }    

    /**
     * Checks active cells only, not bumped ones.
     */
    public boolean contains(String remoteId) {
        synchronized (lock) {
            return this.managedOrders.containsKey(remoteId);
        }
    }

    /**
     * Takes the cell out of the list and its group, and drops the group once it is empty. The cell
     * itself is not released.
     */
    public boolean remove(ManagedOrder order) {
        synchronized (lock) {
            boolean exists = this.managedOrdersVector.remove(order);
            if (exists) {
                Vector<ManagedOrder> managed = this.managedOrders.get(order.getOrder().getRemoteId());
                if ((managed != null) && managed.remove(order) && managed.isEmpty()) {
                    this.managedOrders.remove(order.getOrder().getRemoteId());
                }
            }
            return exists;
        }
    }

    /**
     * Same as remove, for the bumped collections. With statusAnnouncer set, the cell's items are
     * also marked RECALLED.
     */
    public boolean removeFromBumped(ManagedOrder order, boolean statusAnnouncer) {
        synchronized (lock) {
            boolean exists = this.bumpedOrdersVector.remove(order);
            if (exists) {
                Vector<ManagedOrder> managed = this.bumpedOrders.get(order.getOrder().getRemoteId());
                if (managed != null && managed.remove(order)) {
                    if (managed.isEmpty()) {
                        this.bumpedOrders.remove(order.getOrder().getRemoteId());
                    }
                }
                
                if (statusAnnouncer) {
                    markStatus(order, AnnouncerStatus.RECALLED);
                }
            }
            return exists;
        }
    }

    private boolean add(ManagedOrder order) {
        return add(order, false);
    }
    
    /**
     * Adds a cell unless new-items-new-cell mode finds nothing new for it. In that mode an
     * unfiltered cell's filter becomes every item id of the order, minus what the other cells of
     * the same order show: their filter, or all their ids when they have no filter. The cell is
     * kept only if a remaining item belongs to this display. For example, when cell 1 shows a and
     * b and the order now has a, b and c, the new cell's filter is c.
     */
    private boolean add(ManagedOrder order, boolean atTheTop) {
        boolean add = false;
        synchronized (lock) {
            boolean addRemoteIds = Configuration.getBooleanParam("TS_KVD_NEW_ITEMS_NEW_CELL");
            if (!addRemoteIds || !order.remoteIdsFilter.isEmpty()) {
                add = true;
            } else {
                order.remoteIdsFilter.addAll(order.getOrder().getSelectionRemoteIds(true));

                for (ManagedOrder mo : this.managedOrdersVector) {
                    if (mo.getOrder().getRemoteId().equals(order.getOrder().getRemoteId())) {
                        if (mo.remoteIdsFilter.isEmpty()) {
                            order.remoteIdsFilter.removeAll(mo.remoteIds);
                        } else {
                            order.remoteIdsFilter.removeAll(mo.remoteIdsFilter);
                        }
                    }
                }
                
                for (ManagedOrder bo : this.bumpedOrdersVector) {
                    if (bo.getOrder().getRemoteId().equals(order.getOrder().getRemoteId())) {
                        if (bo.remoteIdsFilter.isEmpty()) {
                            order.remoteIdsFilter.removeAll(bo.remoteIds);
                        } else {
                            order.remoteIdsFilter.removeAll(bo.remoteIdsFilter);
                        }
                    }
                }

                if (!order.remoteIdsFilter.isEmpty()) {
                    for (String remoteId : order.remoteIdsFilter) {
                        Selection selection = order.getOrder().getSelection(remoteId, true);
                        if (this.kitchenDisplay.belongsToAnnouncer(this.store, selection)) {
                            add = true;
                            break;
                        }
                    }
                }
            }

            // When false is returned the cell is in neither collection, and the caller must
            // release it.
            if (add) {
                Vector<ManagedOrder> managedOrder = this.managedOrders.get(order.getOrder().getRemoteId());
                if (managedOrder == null) {
                    managedOrder = new Vector<ManagedOrder>();
                    this.managedOrders.put(order.getOrder().getRemoteId(), managedOrder);
                }

                managedOrder.add(order);
                if (atTheTop) {
                    this.managedOrdersVector.insertElementAt(order, 0);
                } else {
                    this.managedOrdersVector.addElement(order);
                }
            }
        }
        return add;
    }

    private void addToBumped(ManagedOrder order) {
        addToBumped(order, -1);
    }    
    
    /**
     * An index of -1 appends. Any other index inserts at that position. The cell's items are then
     * marked BUMPED.
     */
    private void addToBumped(ManagedOrder order, int index) {
        synchronized (lock) {
            Vector<ManagedOrder> bumpedOrder = this.bumpedOrders.get(order.getOrder().getRemoteId());
            if (bumpedOrder == null) {
                bumpedOrder = new Vector<ManagedOrder>();
                this.bumpedOrders.put(order.getOrder().getRemoteId(), bumpedOrder);
            }
            
            bumpedOrder.add(order);
            
            if (index == -1) {
                this.bumpedOrdersVector.addElement(order);
            } else {
                this.bumpedOrdersVector.insertElementAt(order, index);
            }
            
            markStatus(order, AnnouncerStatus.BUMPED);
        }
    }

    /**
     * Marks every item of the cell except held main items, respecting the cell filter, and sends
     * what changed to the store manager as one batch.
     */
    private void markStatus(ManagedOrder order, int status) {
        TreeSet<AnnouncerStatus> statuses = new TreeSet<AnnouncerStatus>();
        for (com.selnoto.MainSelection ms : order.getOrder().getActiveSelections()) {
            if (!ms.isHold()) {
                statuses.addAll(markStatus(this.kitchenDisplay, ms, order.remoteIdsFilter, status));
            }
        }
        if (!statuses.isEmpty()) {
            Manager.getStoreManager().fireEvent(statuses);
        }
    }

    /**
     * The filter applies to the main item and its sides. Combo members are checked against the
     * same filter one by one.
     */
    private TreeSet<AnnouncerStatus> markStatus(KitchenDisplay kitchenDisplay, com.selnoto.MainSelection mainSelection, TreeSet<String> remoteIdsFilter, int status) {
        TreeSet<AnnouncerStatus> statuses = new TreeSet<AnnouncerStatus>();
        if (remoteIdsFilter.isEmpty() || remoteIdsFilter.contains(mainSelection.getRemoteId())) {
            statuses.addAll(markStatus(kitchenDisplay, mainSelection, status));
        }
        
        if (mainSelection instanceof ComboSelection) {
            for (com.selnoto.MainSelection ms : ((ComboSelection)mainSelection).getActiveSelections()) {
                statuses.addAll(markStatus(kitchenDisplay, ms, remoteIdsFilter, status));
            }
        }
        for (com.selnoto.MainSelection.Side side : mainSelection.getActiveSides()) {
            if (remoteIdsFilter.isEmpty() || remoteIdsFilter.contains(side.getSelection().getRemoteId())) {
                statuses.addAll(markStatus(kitchenDisplay, side.getSelection(), status));
            }
        }
        return statuses;
    }
    
    /**
     * Moves an item to the new status when it belongs to this display and its current status
     * allows that step. Each level whose latest status allows the step gets a copy with the new
     * status and the same quantities. If the outstanding total falls short of the item's quantity,
     * a new level covers the rest. For example, quantity 3 with level 0 at (2, 0) adds level 1
     * with quantity 1. Only statuses the display accepts are returned.
     */
    private TreeSet<AnnouncerStatus> markStatus(KitchenDisplay kitchenDisplay, Selection selection, int status) {
        TreeSet<AnnouncerStatus> statuses = new TreeSet<AnnouncerStatus>();
    
        int currentStatus = kitchenDisplay.getAnnouncerStatus(selection);
        if ((kitchenDisplay.belongsToAnnouncer(this.store, selection, false)  || (selection instanceof ComboSelection && kitchenDisplay.belongsToAnnouncer(this.store, selection))) && AnnouncerStatus.isValidNextStatus(currentStatus, status)) {
            int quantity = selection.getAbsoluteQuantity();
            int total = 0;
            int maxLevels = 0;
            for (Integer level: kitchenDisplay.getAnnouncerStatusLevels(selection)) {
                AnnouncerStatus validStatus = kitchenDisplay.getLatestAnnouncerStatus(selection, level);
                if (validStatus.isValidNextStatus(status)) {
                    AnnouncerStatus newStatus = new AnnouncerStatus(validStatus.getBatchId(), kitchenDisplay,  selection.getRemoteId(), status, level, validStatus.getQuantity(), validStatus.getVoided());
                    if (kitchenDisplay.add(newStatus, false, false)) {
                        statuses.add(newStatus);
                    }
                }
                // The levels come in ascending order, so this ends at the highest level.
                maxLevels = level;
                total += (validStatus.getQuantity() - validStatus.getVoided());
            }
            if (total < quantity) {
                AnnouncerStatus newStatus = new AnnouncerStatus(this.store.getBatchId(), kitchenDisplay,  selection.getRemoteId(), status, maxLevels+1, quantity - total, 0);
                if (kitchenDisplay.add(newStatus, false, false)) {
                    statuses.add(newStatus);
                }
            }
        }
        return statuses;
    }

    /**
     * Returns the live list, unlike the per-order lookup, which copies.
     */
    public Vector<ManagedOrder> getManagedOrders() {
        return this.managedOrdersVector;
    }
    
    /**
     * Returns a copy, or null when the order has no active cell.
     */
    public Vector<ManagedOrder> getManagedOrders(String remoteId) {
        Vector<ManagedOrder> v = this.managedOrders.get(remoteId);
        return (v == null) ? null : new Vector<ManagedOrder>(v);
    }

    public int getManagedOrdersCount() {
        return this.managedOrdersVector.size();
    }

    /**
     * Averages the time from display to bump over bumped cells. For example, 120000 ms and 60000
     * ms average to 90000 ms. Gives 0 when there are none.
     */
    public long getAverageTimePerOrder() {
        long average = 0;
        long count = 0;
        long dm = 0;
        synchronized (lock) {
            for (Enumeration e = this.bumpedOrdersVector.elements(); e.hasMoreElements(); ) {
                ManagedOrder bumpedOrder = (ManagedOrder) e.nextElement();
                if (bumpedOrder.wasBumped() && bumpedOrder.getDisplayed() != null) {
                    count++;
                    dm += (bumpedOrder.wasBumped.getTime() - bumpedOrder.getDisplayed().getTime());
                }
            }            
        }
        if (count != 0) {
            average = dm / count;
        }
        return average;
    }

    /**
     * Sets the flag once and returns it. The arguments are not read.
     */
    protected boolean initialize(String host, String path) {
        synchronized (lock) {
            if (!this.initialized) {
                this.initialized = true;
            }
        }
        return this.initialized;
    }

    protected void uninitialize() {
        if (this.initialized) {
            try {
                this.initialized = false;
            } catch (Exception e) {
                Log.e(e);                
            }
        }
    }

    public void shutdown() {
        uninitialize();
        super.shutdown();
    }

    /**
     * Re-sends an order change for each order whose hold time has passed, so the held items now
     * appear.
     */
    @Override
    public void doTask() throws Exception {
        ArrayList<String> remoteIds = refresh();
        if (!remoteIds.isEmpty()) {
            for (String remoteId : remoteIds) {
                fireChange(new OrderManager.OrderManagerChangeEvent(remoteId, false));
            }
        }
    }
    
    @Override
    public void notifyThreadFailed(String threadName) {
        sendExceptionEmail(threadName + " - " + this.store.getExtendedName() + ": " + this.terminal.getName() + " (ID: " + this.terminal.getId() + ")" , "", new Exception());
    }
            
    public boolean hasBumpedOrders() {
        return this.bumpedOrdersVector.size() > 0;
    }

    public boolean isBumped(ManagedOrder order) {
        return this.bumpedOrdersVector.contains(order);
    }

    public Vector<ManagedOrder> getBumpedOrders(String remoteId) {
        Vector<ManagedOrder> v = this.bumpedOrders.get(remoteId);
        return (v == null) ? null : new Vector<ManagedOrder>(v);
    }

    public int getBumpedOrdersCount() {
        return this.bumpedOrdersVector.size();
    }

    /**
     * Enumerates the per-order groups of bumped cells, not the cells themselves.
     */
    public Enumeration getBumpedOrders() {
        return this.bumpedOrders.elements();
    }
        
    /**
     * Moves an active cell to the front of the bumped list, which marks it BUMPED, and forces its
     * file to be rewritten. Listeners are told after the lock is left. A cell that is already
     * bumped is left alone and false is returned.
     */
    protected boolean bump(ManagedOrder managedOrder) {
        boolean bumped = false;
        synchronized (lock) {
            boolean contains = this.bumpedOrdersVector.contains(managedOrder);
            if (!contains) {
                remove(managedOrder);
                addToBumped(managedOrder, 0);
                this.forceWrite.add(managedOrder.id);
                saveManagerLater(FILENAME);
                bumped = true;
            } 
        }
        if (bumped) {
            fireChange(managedOrder);
        }
        return bumped;
    }        

    /**
     * Brings back the most recently bumped cell: marks it RECALLED, puts it at the top of the
     * active list, forces its file and notifies. Returns null when nothing is bumped.
     */
    public ManagedOrder recall() {  
        ManagedOrder managedOrder = null;
        boolean recall = false;
        synchronized (lock) {
            if (this.bumpedOrdersVector.size() > 0) {
                managedOrder = this.bumpedOrdersVector.firstElement();
                recall = true;
                removeFromBumped(managedOrder, true);
                add(managedOrder, true);
                this.forceWrite.add(managedOrder.id);
                saveManagerLater(FILENAME);
            } 
        }
        
        if (recall) {
            fireChange(managedOrder);
        }
        return managedOrder;
    }

    /**
     * Same as recall, but takes the oldest bumped cell.
     */
    public ManagedOrder recallLast() {  
        ManagedOrder managedOrder = null;
        boolean recall = false;
        synchronized (lock) {
            if (this.bumpedOrdersVector.size() > 0) {
                managedOrder = this.bumpedOrdersVector.lastElement();
                recall = true;
                removeFromBumped(managedOrder, true);
                add(managedOrder, true);
                this.forceWrite.add(managedOrder.id);
                saveManagerLater(FILENAME);
            } 
        }
        
        if (recall) {
            fireChange(managedOrder);
        }
        return managedOrder;
    }
        
    /**
     * Recalls the first bumped cell of the given order, if it has one.
     */
    public ManagedOrder recall(String remoteId) {  
        ManagedOrder managedOrder = null;
        boolean recall = false;
        synchronized (lock) {
            Vector<ManagedOrder> bumped = getBumpedOrders(remoteId);
            if (( bumped != null) && (!bumped.isEmpty())) {
                managedOrder = bumped.firstElement();
                recall = true;
                removeFromBumped(managedOrder, true);
                add(managedOrder, true);
                this.forceWrite.add(managedOrder.id);
                saveManagerLater(FILENAME);
            } 
        }
        
        if (recall && managedOrder != null) {
            fireChange(managedOrder);
        }
        return managedOrder;
    }

    public void addChangeListener(KVDChangeListener listener) {
        // A listener is added only once, even when registered again.
        synchronized (this.changeListeners) {
            if (!this.changeListeners.contains(listener)) {
                this.changeListeners.addElement(listener);
            }
        }
    }

    public boolean removeChangeListener(KVDChangeListener listener) {
        synchronized (this.changeListeners) {
            return this.changeListeners.remove(listener);
        }
    }

    /**
     * Sends one event per cell while holding the lock.
     */
    public void fireChange(Vector<ManagedOrder> managedOrders) {
        synchronized (lock) {
            for (ManagedOrder managedOrder : managedOrders) {
                fireChange(managedOrder);
            }
        }
    }        
    
    /**
     * Each listener gets its own event, and this runs outside the lock.
     */
    public void fireChange(ManagedOrder managedOrder) {
        for (Enumeration e = this.changeListeners.elements(); e.hasMoreElements(); ) {
            KVDChangeListener listener = (KVDChangeListener) e.nextElement();
            listener.fireChange(new KVDChangeEvent(managedOrder));
        }        
    }

    /**
     * Nothing moves in selection-bumping mode. In move-when-ready mode each cell is tried in turn,
     * and once one has moved the rest are skipped. Returns whether a cell moved, in which case
     * callers redraw everything.
     */
    public boolean checkMoveReadyManagedOrder(ArrayList<ManagedOrder> statusManagedOrders) {
        if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING")) {
            return false;
        } if (Configuration.getBooleanParam("TS_KVD_MOVE_ORDER_WHEN_READY")) {
            synchronized (lock) {
                boolean moved = false;
                for (ManagedOrder managedOrder : statusManagedOrders) {
                    if (moved) {
                        moved = true;
                        continue;
                    }
                    moved = moveReadyManagedOrder(managedOrder);
                }
                return moved;
            }
        }
        return false;
    }        

    private void getManagedOrders(ArrayList<ManagedOrder> managedOrders, TreeSet<AnnouncerStatus> statuses) {
        for (AnnouncerStatus status : statuses) {
            getManagedOrders(managedOrders, status);
        }
    }

    /**
     * Adds every active cell whose order contains the status's item at any depth, skipping cells
     * already listed. A null status adds nothing.
     */
    private void getManagedOrders(ArrayList<ManagedOrder> managedOrders, AnnouncerStatus status) {
        String remoteId = status == null ? null : status.getSelectionRemoteId();
        if (remoteId != null) {
            synchronized (lock) {
                for (ManagedOrder managedOrder : this.managedOrdersVector) {
                    if (!managedOrders.contains(managedOrder) && managedOrder.getOrder().contains(remoteId, true)) {
                        managedOrders.add(managedOrder);
                    }
                }
            }
        }
    }        

    /**
     * In selection-bumping mode listeners get the status itself. Otherwise the affected cells are
     * found: a full redraw is sent if one of them was moved, and one event per cell if not.
     */
    public void fireChange(AnnouncerStatus status) {
        if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING")) {
            for (Enumeration e = this.changeListeners.elements(); e.hasMoreElements(); ) {
                KVDChangeListener listener = (KVDChangeListener) e.nextElement();
                listener.fireChange(new KVDAnnouncerStatusChangeEvent(status));
            }
        } else {
            ArrayList<ManagedOrder> statusManagedOrders = new ArrayList<ManagedOrder>();
            getManagedOrders(statusManagedOrders, status);
            if (checkMoveReadyManagedOrder(statusManagedOrders)) {
                fireChange((ManagedOrder)null);
            } else {
                for (ManagedOrder managedOrder : statusManagedOrders) {
                    fireChange(managedOrder);
                }        
            }
        }
    }
    
    /**
     * Same as the single-status version, for a batch of statuses.
     */
    public void fireChange(TreeSet<AnnouncerStatus> statuses) {
        if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING")) {
            for (Enumeration e = this.changeListeners.elements(); e.hasMoreElements(); ) {
                KVDChangeListener listener = (KVDChangeListener) e.nextElement();
                listener.fireChange(new KVDAnnouncerStatusChangeEvent(statuses));
            }
        } else {
            ArrayList<ManagedOrder> statusManagedOrders = new ArrayList<ManagedOrder>();
            getManagedOrders(statusManagedOrders, statuses);
            if (checkMoveReadyManagedOrder(statusManagedOrders)) {
                fireChange((ManagedOrder)null);
            } else {
                for (ManagedOrder managedOrder : statusManagedOrders) {
                    fireChange(managedOrder);
                }        
            }
        }
    }        

    public interface KVDChangeListener {

        public void fireChange(EventObject event);

    }

    /**
     * Restores the cell lists from the index map, loading each cell from its own file. Ids whose
     * file is missing are skipped. Active cells go through add, so new-items-new-cell filtering
     * applies again. Bumped cells are appended in stored order and marked BUMPED once more.
     */
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map value) throws Exception {
        super.read(factory, value);
        synchronized (lock) {
            if (value.get("managedOrders") != null) {
                for (String id : (ArrayList<String>) value.get("managedOrders")) {
                    ManagedOrder managedOrder = new ManagedOrder();
                    // Cell files are named by id under the kvd folder, and bumped cells by bumped
                    // plus the id.
                    if (Storage.exists(kvdPathPrefix + id + ".dat")) {
                        Storage.restoreObject(managedOrder, kvdPathPrefix + id + ".dat");
                        synchronized(FILENAME) {
                            if (Long.parseLong(id) > seqNo) {
                                seqNo = managedOrder.id;
                            }
                        }
                        add(managedOrder);
                    }
                }
            } else {
                this.managedOrders.clear();
            }
            
            if (value.get("bumpedOrders") != null) {
                for (String id : (ArrayList<String>) value.get("bumpedOrders")) {
                    ManagedOrder bumpedOrder = new ManagedOrder();
                    if (Storage.exists(kvdPathPrefix + "bumped" + id + ".dat")) {
                        Storage.restoreObject(bumpedOrder, kvdPathPrefix + "bumped" + id + ".dat");
                        synchronized(FILENAME) {
                            if (Long.parseLong(id) > seqNo) {
                                seqNo = bumpedOrder.id;
                            }
                        }
                        addToBumped(bumpedOrder);
                    }
                }
            } else {
                this.bumpedOrders.clear();
            }

            this.batchId = factory.getLong(value, "batchId");
        }
    }

    /**
     * Writes the index of active and bumped ids in display order. A cell's file is written only
     * when it does not exist yet or its id is in forceWrite, so unchanged cells are not rewritten.
     * Files of cells no longer listed are then deleted.
     */
    public Map write(MappingFactory factory, boolean all) {
        Map map = super.write(factory, all);
        synchronized (lock) {
            ArrayList<Long> ids = new ArrayList<Long>();
            if (!this.managedOrdersVector.isEmpty()) {
                ArrayList managedOrders = new ArrayList();
                map.put("managedOrders", managedOrders);

                for (ManagedOrder managedOrder : this.managedOrdersVector) {
                    managedOrders.add(Long.toString(managedOrder.id));
                    ids.add(managedOrder.id);
                    // A failure to save one cell is logged, and the remaining cells are still
                    // written.
                    if (!Storage.exists(kvdPathPrefix + managedOrder.id + ".dat") || this.forceWrite.contains(managedOrder.id)) {
                        try {
                            Storage.saveObject(managedOrder.write(factory, true), kvdPathPrefix + managedOrder.id + ".dat");
                        } catch (Exception e) {
                            Log.e(e);                    
                        }
                    }
                }
            }
            
            ArrayList<Long> ids2 = new ArrayList<Long>();
            if (!this.bumpedOrdersVector.isEmpty()) {
                ArrayList bumpedOrders = new ArrayList();
                map.put("bumpedOrders", bumpedOrders);

                for (ManagedOrder bumpedOrder : this.bumpedOrdersVector) {
                    bumpedOrders.add(Long.toString(bumpedOrder.id));
                    ids2.add(bumpedOrder.id);
                    if (!Storage.exists(kvdPathPrefix + "bumped" + bumpedOrder.id + ".dat") || this.forceWrite.contains(bumpedOrder.id)) {
                        try {
                            Storage.saveObject(bumpedOrder.write(factory, true), kvdPathPrefix + "bumped" + bumpedOrder.id + ".dat");
                        } catch (Exception e) {
                            Log.e(e);                    
                        }
                    }
                }
            }
                            
            cleanupFiles(ids, false);
            cleanupFiles(ids2, true);
            factory.put(map, "batchId", this.batchId);
            this.forceWrite.clear();
        }
        return map;
    }

    /**
     * Deletes cell files whose id is not in the list. Each name loses its four-character
     * extension. With bumpedOnly, only names starting with bumped are read, for example
     * bumped12.dat gives 12; otherwise only the other names are. Names that do not parse are
     * logged and skipped, and the index file is left alone.
     */
    private void cleanupFiles(ArrayList<Long> ids, boolean bumpedOnly) {
        try {
            String[] files = FileSystemStorage.getInstance().listFiles(Storage.getPath(kvdPathPrefix));                    
            if (files == null) {
                return;
            }
            for (String f : files) {
                if (f.equals(FILENAME)) {
                    continue;
                }
                try {
                    String s = f.substring(0, f.length() - 4);
                    long l = -1;
                    if ((bumpedOnly && s.startsWith("bumped"))) {
                        l = Long.parseLong(s.substring(6));
                    } else if ((!bumpedOnly && !s.startsWith("bumped"))) {
                        l = Long.parseLong(s);
                    }
                    if (l != -1 && !ids.contains(l)) {
                        Storage.deleteObject(kvdPathPrefix + f);                                
                    }
                } catch (Exception e) {
                    Log.e(e);    
                }
            }                    
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Entry point for order manager events. For one order it takes a read lock on the order and
     * skips future and refund orders. It then records hold times for refresh and updates or
     * creates cells under the lock, before telling listeners and scheduling a save. A null remote
     * id re-sends an event for each order. A beep follows when the display goes from empty to not
     * empty, or when a cell was added and TS_KVD_BEEP_ON_NEW_ORDER is set.
     */
    public void fireChange(EventObject event) {
        if (event instanceof OrderManager.OrderManagerChangeEvent) {
            boolean wasEmpty = this.managedOrdersVector.isEmpty();
            boolean added = false;
            String remoteId = ((OrderManager.OrderManagerChangeEvent) event).getRemoteId();
            if (remoteId != null) {
                Manager.getOrderManager().getOrderSafe().lockReadLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    // Future orders and orders of type -9 are not displayed in the KVD
                    if (order != null && !order.isFutureOrder() && order.getType() != CustomerOrder.TYPE_REFUND) {
                        boolean pending = false;
                        boolean refreshAll = false;
                        Vector<ManagedOrder> changes = new Vector<ManagedOrder>();
                        synchronized (this.refresh) {
                            TreeSet<Date> holds = order.getHold();
                            // Each hold time gets the order's id, so doTask can bring the order
                            // back once the hold expires.
                            if(!holds.isEmpty()) {
                                for (Date hold : holds) {                                
                                    TreeSet<String> remoteIds = this.refresh.get(hold);
                                    if (remoteIds == null) {
                                        remoteIds = new TreeSet<String>();
                                        this.refresh.put(hold, remoteIds);
                                    }
                                    remoteIds.add(order.getRemoteId());
                                }    
                            }
                        }
                        synchronized (lock) {
                            boolean ignoreHold = this.getKitchenDisplay().isIgnoreHold();
                            Vector<ManagedOrder> managedOrders = getManagedOrders(remoteId);
                            // The order has no active cell here. Either it has bumped cells to
                            // update, or, if it belongs here, it gets a brand new cell.
                            if (managedOrders == null) {
                                if (this.bumpedOrders.containsKey(remoteId)) {
                                    Vector<ManagedOrder> bumpedOrders = getBumpedOrders(remoteId);
                                    for (ManagedOrder mo : bumpedOrders) {
                                        this.forceWrite.add(mo.id);
                                        mo.change(order);
                                        // Called only for its side effect: the statuses are
                                        // reconciled and sent to the store manager.
                                        getKVDAnnouncerStatus(mo, ignoreHold);
                                        if (belongsToKVD(order)) {
                                            boolean highwaySeparated = Configuration.getBooleanParam("TS_KVD_NEW_ITEMS_NEW_CELL");
                                                    
                                            // Every item is still bumped, so bump(false) rebases
                                            // the snapshot and drops the removed items.
                                            // KVDManager.bump then returns false because the cell
                                            // is already in the bumped list.
                                            if (mo.hasStatus(ignoreHold, AnnouncerStatus.BUMPED)) {
                                                mo.bump(false);
                                            } else if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING") || !this.getKitchenDisplay().isHoldAll(this.store, order)) {
                                                add(mo);
                                                removeFromBumped(mo, false);
                                                added = true;
                                            }
                                            
                                            // In new-items-new-cell mode a further cell is tried
                                            // for items no cell shows yet. A filtered cell forces
                                            // a full redraw, and one that adds nothing is
                                            // released.
                                            if (highwaySeparated) {
                                                ManagedOrder cmo = new ManagedOrder(order);
                                                if (add(cmo)) {
                                                    if (cmo.getRemoteIdsFilter().isEmpty()) {
                                                        changes.add(cmo);
                                                        added = true;
                                                    } else {
                                                        added = true;
                                                        refreshAll = true;
                                                    }
                                                } else {
                                                    cmo.release();
                                                }
                                            }                                            
                                        } else {
                                            // The order no longer belongs to this display, so its
                                            // bumped cell is dropped and listeners are told.
                                            removeFromBumped(mo, false);
                                            changes.add(mo);
                                        }
                                        pending = true;
                                    }
                                } else if (belongsToKVD(order)) {
                                    ManagedOrder managedOrder = new ManagedOrder(order);
                                    getKVDAnnouncerStatus(managedOrder, ignoreHold);
                                    Vector<ManagedOrder> changed = new Vector<ManagedOrder>();
                                    changed.add(managedOrder);
                                    // An order that arrives already bumped goes straight into the
                                    // bumped list. bump(false) then only rebases the snapshot,
                                    // because KVDManager.bump sees the cell already there and
                                    // wasBumped stays unset.
                                    if (managedOrder.hasStatus(ignoreHold, AnnouncerStatus.BUMPED)) {
                                        addToBumped(managedOrder);
                                        
                                        managedOrder.bump(false);
                                    } else if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING") || ignoreHold || !this.getKitchenDisplay().isHoldAll(this.store, order)) {
                                        add(managedOrder);
                                        added = true;
                                    }
                                    this.forceWrite.add(managedOrder.id);
                                    changes.add(managedOrder);
                                    pending = true;
                                }
                            } else {
                                // Active cells exist: each is updated to the new order, statuses
                                // are reconciled for the whole display, and cells of an order that
                                // no longer belongs are removed. New-items-new-cell mode may again
                                // split off a cell for the new items.
                                for (ManagedOrder mo : managedOrders) {
                                    this.forceWrite.add(mo.id);
                                    mo.change(order);
                                    getKVDAnnouncerStatus(ignoreHold);
                                    boolean newCell = false;
                                    if (!belongsToKVD(order)) {
                                        remove(mo);
                                    } else {
                                        newCell = Configuration.getBooleanParam("TS_KVD_NEW_ITEMS_NEW_CELL");
                                    }                      
                                    changes.add(mo);

                                    if (newCell) {
                                        ManagedOrder cmo = new ManagedOrder(order);
                                        if (add(cmo)) {
                                            if (cmo.getRemoteIdsFilter().isEmpty()) {
                                                changes.add(cmo);
                                                added = true;
                                            } else {
                                                added = true;
                                                refreshAll = true;
                                            }
                                        } else {
                                            cmo.release();
                                        }
                                    }                        
                                    pending = true;
                                }
                            }
                            if (refreshAll) {
                                fireChange((ManagedOrder)null);
                            } else if (!changes.isEmpty()) {
                                fireChange(changes);
                            }
                        }
                        if (pending) {
                            saveManagerLater(FILENAME);
                        }
                    }
                } finally {
                    // The read lock is released even when the update throws.
                    Manager.getOrderManager().getOrderSafe().unlockReadLock(remoteId);                    
                }
            } else {
                for (Enumeration e = Manager.getOrderManager().getOrders(); e.hasMoreElements();) {
                    CustomerOrder order = (CustomerOrder) e.nextElement();
                    fireChange(new OrderManager.OrderManagerChangeEvent(order.getRemoteId(), false));
                }
            }
            
            Speaker speaker = KVDManager.speaker;
            if (speaker.isSupported() && ((wasEmpty && !this.managedOrdersVector.isEmpty()) || (added && Configuration.getBooleanParam("TS_KVD_BEEP_ON_NEW_ORDER")))) {
                speaker.beep();
            }
        }
    }

    /**
     * An order belongs when its type is supported, the announcer claims it, and its terminal has
     * no area, the display lists no areas, or the display lists the terminal's area.
     */
    private boolean belongsToKVD(CustomerOrder order) {
        return this.kitchenDisplay.isOrderTypeSupported(order.getType()) && this.kitchenDisplay.belongsToAnnouncer(this.store, order) && (order.getTerminal().getArea() == null || this.kitchenDisplay.getAreaCount() == 0 || this.kitchenDisplay.contains(order.getTerminal().getArea()));
    }
    
    /**
     * Pair of old and new order names.
     */
    class NameChange {
        
        NameChange(String oldName, String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }
        String oldName;
        String newName;
        
    }
        
    /**
     * Formats a duration as h:mm:ss, or as mm:ss when under an hour. For example, 3723000 ms gives
     * 1:02:03 and 65000 ms gives 01:05. Zero or negative values give 0:00.
     */
    public static String getElapsedText(long ms) {
        String text = "0:00";
        if (ms > 0) {
            long hD = 60 * 60 * 1000;
            long hR = ms % hD;
            long h = (ms - hR) / hD;

            long mD = 60 * 1000;
            long mR = hR % mD;
            long m = (hR - mR) / mD;

            long sD = 1000;
            long s = (mR - mR % sD) / sD;

            text = (h > 0 ? (h + ":") : "") + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
        }

        return text;
    }

    /**
     * Saves only once the store has loaded, and puts the kvd folder in front of the path, so
     * callers pass the bare FILENAME.
     */
    @Override
    public void saveManager(String path) {
        if (this.store.isLoaded()) {
            super.saveManager(kvdPathPrefix + path);
        }
    }
    
}
