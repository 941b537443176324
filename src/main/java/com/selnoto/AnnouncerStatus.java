/*
 * Records one status step (announced, preparing, ready, bumped, recalled) that a kitchen display
 * or printer reports for a selection in a batch. It moves that step between memory,
 * mapping-factory maps and the local announcer_status table. A row is found by a composite key:
 * store, batch, announcer id and type, selection id, status, level and both creation times.
 * Quantity, voided and date_created are stored with the row but are not part of the key. write
 * looks the row up by that key first and then either inserts it or only reconciles date_created,
 * so writing an already stored status inserts nothing. Moves between statuses are checked against
 * the isValidNextStatus table.
 */
package com.selnoto;

import com.codename1.db.Cursor;
import com.codename1.db.Database;
import com.codename1.db.Row;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.Objects;
import com.selnoto.util.DateUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class AnnouncerStatus extends MappableAdapter implements Comparable<AnnouncerStatus> {
    /**
     * Codes kept in the status column; compareTo orders by these numbers, and isValidNextStatus
     * defines which moves between them are allowed.
     */
    public static final int                        ANNOUNCED = 1;
    public static final int                        PREPARING = 2;
    public static final int                        READY     = 3;
    public static final int                        BUMPED    = 4;
    public static final int                        RECALLED  = 5;

    /**
     * Removes every row of a store whose batch id is lower than the one given;
     * deleteAllBeforeCurrentBatch passes the store's current batch id, so only that batch and any
     * higher ones remain.
     */
    protected static final String                  SQL_DELETE_ALL_BEFORE_CURRENT_BATCH="delete from announcer_status where store_id=? and batch_id<?";

    protected static final String                  SQL_WRITE="insert into announcer_status (store_id, batch_id, announcer_id, type, selection_remote_id, status, level, quantity, voided, local_created, orig_local_created, date_created) values (?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * This where clause and those of SQL_DELETE and SQL_UPDATE_DATE_CREATED list the same nine key
     * columns in the same order, and every caller passes its arguments in that order; quantity,
     * voided and date_created are never matched on.
     */
    protected static final String                  SQL_READ="select store_id, batch_id, announcer_id, type, selection_remote_id, status, level, quantity, voided, local_created, orig_local_created, date_created "
                                                               + " from announcer_status "
                                                               +" where store_id=? and batch_id=? and announcer_id=? and type=? and selection_remote_id=? and status=? and level=? and local_created=? and orig_local_created=?";

    protected static final String                  SQL_DELETE="delete from announcer_status where store_id=? and batch_id=? and announcer_id=? and type=? and selection_remote_id=? and status=? and level=? and local_created=? and orig_local_created=?";

    /**
     * date_created is the only column this class updates in place; changing a key field gives a
     * different row on the next write.
     */
    protected static final String                  SQL_UPDATE_DATE_CREATED="update announcer_status set date_created=? where store_id=? and batch_id=? and announcer_id=? and type=? and selection_remote_id=? and status=? and level=? and local_created=? and orig_local_created=?";


    protected long                                 batchId         = -1;
    protected Announcer                            announcer       = null;
    /**
     * Holds the announcer's simple class name and is set only through setAnnouncer; lookups by
     * type resolve only "KitchenDisplay" and "Printer".
     */
    protected String                               type            = null;
    protected String                               selectionRemoteId = null;
    protected int                                  status          = ANNOUNCED;
    protected int                                  level           = 0;
    protected int                                  quantity        = 0;
    protected int                                  voided          = 0;
    protected long                                 localCreated    = 0L;
    protected long                                 origLocalCreated    = 0L;

    /**
     * Null means no date is recorded; write relies on null both to decide whether to stamp an
     * insert and to reconcile with the stored row.
     */
    protected Date                                 dateCreated     = null;

    public AnnouncerStatus() {
    }

    public AnnouncerStatus(long batchId, Announcer announcer, String selectionRemoteId, int status, int level, int quantity, int voided) {
        this(batchId, announcer, selectionRemoteId, status, level, quantity, voided, null, null);
    }

    public AnnouncerStatus(long batchId, Announcer announcer, String selectionRemoteId, int status, int level, int quantity, int voided, Date origLocalCreated) {
        this(batchId, announcer, selectionRemoteId, status, level, quantity, voided, null, origLocalCreated);
    }

    public AnnouncerStatus(long batchId, Announcer announcer, String selectionRemoteId, int status, int level, int quantity, int voided, Date localCreated, Date origLocalCreated) {
        // One Date serves both timestamps, so when neither is given, localCreated and
        // origLocalCreated get the same instant.
        Date date = new Date();
        setBatchId(batchId);
        setAnnouncer(announcer);
        setSelectionRemoteId(selectionRemoteId);
        setStatus(status);
        setLevel(level);
        setQuantity(quantity);
        setVoided(voided);
        setLocalCreated(localCreated == null ? date.getTime() : localCreated.getTime());
        setOrigLocalCreated(origLocalCreated == null ? date.getTime() : origLocalCreated.getTime());
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setBatchId(mappingFactory.getLong(map, "batchId"));
        setType((String)map.get("type"));
        // Type is read before the announcer because the lookup switches on it; setAnnouncer then
        // sets type again from the found object's class name.
        setAnnouncer(mappingFactory, mappingFactory.getLong(map, "announcer"), getType());
        setSelectionRemoteId((String)map.get("selectionRemoteId"));
        setStatus(mappingFactory.getInteger(map, "status"));
        setLevel(mappingFactory.getInteger(map, "level"));
        setQuantity(mappingFactory.getInteger(map, "quantity"));
        setVoided(mappingFactory.getInteger(map, "voided"));
        setLocalCreated(mappingFactory.getLong(map, "localCreated"));
        setOrigLocalCreated(mappingFactory.getLong(map, "origLocalCreated"));
        setDateCreated(mappingFactory.getDate(map, "dateCreated"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean deep) {
        Map map = super.write(mappingFactory, deep);
        mappingFactory.put(map, "batchId", getBatchId());
        mappingFactory.put(map, "type", getType());
        // Only the announcer's id is written, so the announcer must be non-null here; read
        // rebuilds it from this id and the type entry.
        mappingFactory.put(map, "announcer", getAnnouncer().getId());
        mappingFactory.put(map, "selectionRemoteId", getSelectionRemoteId());
        mappingFactory.put(map, "status", getStatus());
        mappingFactory.put(map, "level", getLevel());
        mappingFactory.put(map, "quantity", getQuantity());
        mappingFactory.put(map, "voided", getVoided());
        mappingFactory.put(map, "localCreated", getLocalCreated());
        mappingFactory.put(map, "origLocalCreated", getOrigLocalCreated());
        mappingFactory.put(map, "dateCreated", getDateCreated());
        return map;
    }

    
    /**
     * Returns the row that matches the full key, or null when none does; if several rows match,
     * each is read in turn and the last one is returned.
     */
    public static AnnouncerStatus read(Database database, Store store, long batchId, long announcerId, String type, String selectionRemoteId, int status, int level, long localCreated, long origLocalCreated) throws IOException {
        Cursor c = database.executeQuery(SQL_READ, store.getId(), batchId, announcerId, type, selectionRemoteId, status, level, localCreated, origLocalCreated);
        AnnouncerStatus i = null;
        try {
            while (c.next()) {
                i = new AnnouncerStatus();
                i.read(store, c);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            c.close();
        }

        return i;
    }

    /**
     * Fills the fields from the cursor's current row, then resolves the announcer from the store
     * through the announcer_id and type columns.
     */
    public void read(Store store, Cursor c) throws IOException {
        Row r = c.getRow();
        read(c);
        setAnnouncer(store, r.getLong(c.getColumnIndex("announcer_id")), r.getString(c.getColumnIndex("type")));
    }

    /**
     * For callers that already hold the announcer; type then comes from its class name, not from
     * the type column.
     */
    public void read(Announcer announcer, Cursor c) throws IOException {
        read(c);
        setAnnouncer(announcer);
    }

    /**
     * Column reader shared by both public read forms; it leaves announcer and type to its callers.
     */
    private void read(Cursor c) throws IOException {
        Row r = c.getRow();
        setBatchId(r.getLong(c.getColumnIndex("batch_id")));
        setSelectionRemoteId(r.getString(c.getColumnIndex("selection_remote_id")));
        setStatus(r.getInteger(c.getColumnIndex("status")));
        setLevel(r.getInteger(c.getColumnIndex("level")));
        setQuantity(r.getInteger(c.getColumnIndex("quantity")));
        setVoided(r.getInteger(c.getColumnIndex("voided")));
        setLocalCreated(r.getLong(c.getColumnIndex("local_created")));
        setOrigLocalCreated(r.getLong(c.getColumnIndex("orig_local_created")));
        // A stored 0 maps back to null, matching write, which stores SQL null when no date is set.
        setDateCreated(r.getLong(c.getColumnIndex("date_created")) == 0L ? null : new Date(r.getLong(c.getColumnIndex("date_created"))));
    }

    /**
     * Does nothing when d is null. The lookup and the write that follows run under this object's
     * lock, and an existing row's non-key columns other than date_created are never rewritten.
     */
    public void write(Database d, Store store, boolean updated) throws IOException {
        if (d != null) {
            synchronized(this) {
                AnnouncerStatus current = read(d, store, getBatchId(), getAnnouncer().getId(), getType(), getSelectionRemoteId(), getStatus(), getLevel(), getLocalCreated(), getOrigLocalCreated());
                if(current == null) {
                    //new
                    boolean createdDateInserted = getDateCreated() == null;
                    // With updated set and no date in memory, the inserted row is stamped with the
                    // current time, while the field itself is reset right after the insert.
                    if(updated && createdDateInserted) {
                        setDateCreated(new java.util.Date());
                    }
                    // date_created is stored as epoch milliseconds, or as null when no date is
                    // set.
                    d.execute(SQL_WRITE, store.getId(), getBatchId(), getAnnouncer().getId(), getType(), getSelectionRemoteId(), getStatus(), getLevel(), getQuantity(), getVoided(), getLocalCreated(), getOrigLocalCreated(), getDateCreated() == null ? null : getDateCreated().getTime());
                    if(updated && createdDateInserted) {
                        //Keep the date created unset in memory
                        dateCreated = null;
                    }
                } else {
                    //update
                    if(!updated && current.getDateCreated() == null && getDateCreated() != null) {
                        //Update date created
                        d.execute(SQL_UPDATE_DATE_CREATED, getDateCreated().getTime(), store.getId(), getBatchId(), getAnnouncer().getId(), getType(), getSelectionRemoteId(), getStatus(), getLevel(), getLocalCreated(), getOrigLocalCreated());
                        // This branch runs when the stored row had no date and this object has
                        // one, so the row has just been dated; get receives the stored copy, whose
                        // key fields match this object's.
                        AnnouncerStatus cached = getAnnouncer().get(current);
                        if(cached != null) {
                            //Only update it if it's already in memory
                            cached.setDateCreated(getDateCreated()); 
                        }
                    } else if(current.getDateCreated() != null && getDateCreated() == null) {
                        // The opposite case: the row already has a date and this object has none,
                        // so the stored date is copied into memory and the row is left as it is.
                        setDateCreated(current.getDateCreated());
                    }
                }
            }
        }
    }

    /**
     * Deletes by the full key, so quantity, voided and dateCreated have no effect on which row
     * goes; unlike write, d must be non-null.
     */
    public void delete(Database d, Store store) throws IOException {
        synchronized(this) {
            d.execute(SQL_DELETE, store.getId(), getBatchId(), getAnnouncer().getId(), getType(), getSelectionRemoteId(), getStatus(), getLevel(), getLocalCreated(), getOrigLocalCreated());
        }
    }

    /**
     * A null database is a no-op.
     */
    public static void deleteAllBeforeCurrentBatch(Database d, Store store) throws IOException {
        if (d != null) {
            d.execute(SQL_DELETE_ALL_BEFORE_CURRENT_BATCH, store.getId(), store.getBatchId());
        }
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        if(this.batchId != batchId) {
            this.batchId = batchId;
        }
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    public void setAnnouncer(Announcer announcer) {
        this.announcer = announcer;
        // Type follows the announcer's runtime class, so the announcer must be non-null here,
        // since getClass is called on it.
        setType(announcer.getClass().getSimpleName());
    }

    public void setAnnouncer(Store store, long announcerId, String type) {
        // Switching on a string needs a non-null type; any name other than the two listed leaves
        // announcer and type unchanged.
        switch(type) {
            case "KitchenDisplay":
                setAnnouncer(store.getKitchenDisplay(announcerId));
                break;
            case "Printer":
                setAnnouncer(store.getPrinter(announcerId));
                break;
        }
    }

    /**
     * Same rule as the store form, but the announcer is resolved through the mapping factory.
     */
    public void setAnnouncer(MappingFactory mappingFactory, long announcerId, String type) throws Exception {
        switch(type) {
            case "KitchenDisplay":
                setAnnouncer(mappingFactory.get(KitchenDisplay.class, announcerId));
                break;
            case "Printer":
                setAnnouncer(mappingFactory.get(Printer.class, announcerId));
                break;
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Kept private so that type can only change together with the announcer.
     */
    private void setType(String type) {
        this.type = type;
    }

    public String getSelectionRemoteId() {
        return selectionRemoteId;
    }

    public void setSelectionRemoteId(String selectionRemoteId) {
        if(this.selectionRemoteId == null || !this.selectionRemoteId.equals(selectionRemoteId)) {
            this.selectionRemoteId = selectionRemoteId;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        if(this.status != status) {
            this.status = status;
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        if(this.level != level) {
            this.level = level;
        }
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        if(this.quantity != quantity) {
            this.quantity = quantity;
        }
    }

    public int getVoided() {
        return voided;
    }

    public void setVoided(int voided) {
        if(this.voided != voided) {
            this.voided = voided;
        }
    }

    public long getLocalCreated() {
        return localCreated;
    }

    public void setLocalCreated(long localCreated) {
        // Every value, including those from constructors and reads, passes through
        // DateUtils.stripMillis, so keys and comparisons use the normalized value.
        this.localCreated = DateUtils.stripMillis(localCreated);
    }

    public void setLocalCreated() {
        setLocalCreated(System.currentTimeMillis());
    }

    public long getOrigLocalCreated() {
        return origLocalCreated;
    }

    public void setOrigLocalCreated(long origLocalCreated) {
        this.origLocalCreated = DateUtils.stripMillis(origLocalCreated);
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * A null argument is ignored, so a set date cannot be cleared here; write clears the field
     * directly instead.
     */
    public void setDateCreated(Date dateCreated) {
        if(dateCreated != null) {
            dateCreated = DateUtils.stripMillis(dateCreated);
            if(this.dateCreated == null || !this.dateCreated.equals(dateCreated)) {
                this.dateCreated = dateCreated;
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        // dateCreated is left out here and in hashCode, so two objects that differ only in that
        // field are equal and hash alike.
        if(object != null && object.getClass().isInstance(this)) {
            AnnouncerStatus s = (AnnouncerStatus)object;
            if(s.getBatchId() == batchId && s.getAnnouncer().equals(announcer) && s.getType().equals(type) && s.getSelectionRemoteId().equals(selectionRemoteId) && s.getStatus() == status && s.getLevel() == level && s.getQuantity() == quantity && s.getVoided() == voided && s.getLocalCreated() == localCreated && s.getOrigLocalCreated() == origLocalCreated) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Seed 3, multiplier 43; each long is folded by XOR-ing its high and low halves, so a
        // batchId of 5 contributes 5.
        hash = 43 * hash + (int) (this.batchId ^ (this.batchId >>> 32));
        hash = 43 * hash + Objects.hashCode(this.announcer);
        hash = 43 * hash + Objects.hashCode(this.type);
        hash = 43 * hash + Objects.hashCode(this.selectionRemoteId);
        hash = 43 * hash + this.status;
        hash = 43 * hash + this.level;
        hash = 43 * hash + this.quantity;
        hash = 43 * hash + this.voided;
        hash = 43 * hash + (int) (this.localCreated ^ (this.localCreated >>> 32));
        hash = 43 * hash + (int) (this.origLocalCreated ^ (this.origLocalCreated >>> 32));
        return hash;
    }

    @Override
    public int compareTo(AnnouncerStatus o) {
        int compare = 0;
        // Equal objects give 0 at once. For the same announcer the order is localCreated,
        // origLocalCreated, selection id, level, status, quantity, voided; for example,
        // localCreated 1000 against 2000 gives -1 whatever the statuses are.
        if(!equals(o)) {
            if(getAnnouncer().equals(o.getAnnouncer())) {
                compare = getLocalCreated() < o.getLocalCreated() ? -1 : getLocalCreated() == o.getLocalCreated() ? 0 : 1;
                if(compare == 0) {
                    compare = getOrigLocalCreated() < o.getOrigLocalCreated() ? -1 : getOrigLocalCreated() == o.getOrigLocalCreated() ? 0 : 1;
                }
                if(compare == 0) {
                    compare = getSelectionRemoteId().compareTo(o.getSelectionRemoteId());
                }
                if(compare == 0) {
                    compare = getLevel() < o.getLevel() ? -1 : getLevel() == o.getLevel() ? 0 : 1;
                }
                if(compare == 0) {
                    compare = getStatus() < o.getStatus() ? -1 : getStatus() == o.getStatus() ? 0 : 1;
                }
                if(compare == 0) {
                    compare = getQuantity() < o.getQuantity() ? -1 : getQuantity() == o.getQuantity() ? 0 : 1;
                }
                if(compare == 0) {
                    compare = getVoided() < o.getVoided() ? -1 : getVoided() == o.getVoided() ? 0 : 1;
                }
            } else {
                // Different announcers are ordered by the announcer's own compareTo.
                compare = getAnnouncer().compareTo(o.getAnnouncer());
            }
            // Batch id and then hash code break the remaining ties; two unequal objects that still
            // hash alike compare as 0.
            if(compare == 0) {
                compare = getBatchId() < o.getBatchId() ? -1 : getBatchId() == o.getBatchId() ? 0 : 1;
            }
            if(compare == 0) {
                compare = hashCode() < o.hashCode() ? -1 : hashCode() == o.hashCode() ? 0 : 1;
            }
        }
        return compare;
    }

    public boolean isValidNextStatus(int nextStatus) {
        return isValidNextStatus(getStatus(), nextStatus);
    }
    
    public static boolean isValidNextStatus(int status, int nextStatus) {
        // A move to the same status is never valid.
        if(status == nextStatus) {
            return false;
        }
        switch(status) {
            // From ANNOUNCED, any other code except RECALLED is accepted, including values outside
            // 1 to 5, e.g. to READY gives true and to RECALLED false; BUMPED and RECALLED can only
            // alternate.
            case ANNOUNCED:
                return nextStatus != RECALLED;
            case PREPARING:
                return nextStatus == READY || nextStatus == BUMPED;
            case READY:
                return nextStatus == BUMPED;
            case BUMPED:
                return nextStatus == RECALLED;
            case RECALLED:
                return nextStatus == BUMPED;
        }
        // An unknown current status allows no move.
        return false;
    }

}
