/*
 * Touchscreen kitchen display that loads its announcer statuses from the local database and, when
 * a status is added, can notify the store manager, forward it to the KVD manager and save it. The
 * read path calls super.add directly, so rows loaded from the database raise no events, KVD
 * changes or rewrites. The public add overloads pass true for each omitted flag and end in the
 * four-flag version.
 */
package com.selnoto.touchscreen;

import com.codename1.db.Cursor;
import com.codename1.db.Database;
import com.codename1.io.Log;
import com.selnoto.AnnouncerStatus;

import java.io.IOException;

public class KitchenDisplay extends com.selnoto.KitchenDisplay {
    private static final String SQL_READ_ANNOUNCER_STATUS = "select store_id, batch_id, announcer_id, type, selection_remote_id, status, level, quantity, voided, local_created, orig_local_created, date_created  from announcer_status  where announcer_id=?";
    
    public KitchenDisplay(long id) {
        this.id = id;
    }

    protected void readAnnouncerStatus(Database database) throws IOException {
        readAnnouncerStatus(database, id);
    }
    
    /**
     * Does nothing when database is null; otherwise builds one AnnouncerStatus per row matching
     * announcerId, and the finally block closes the cursor even if reading a row throws.
     */
    protected void readAnnouncerStatus(Database database, long announcerId) throws IOException {
        if (database != null) {
            Cursor cursor = database.executeQuery(SQL_READ_ANNOUNCER_STATUS, Long.valueOf(announcerId));
            try {
                while (cursor.next()) {
                    AnnouncerStatus status = new AnnouncerStatus();
                    status.read(this, cursor);
                    super.add(status);
                }
            } finally {
                cursor.close();
            }
        }
    }
    
    public String toString() {
        return name;
    }

    public boolean add(AnnouncerStatus status) {
        return add(status, true, true);
    }
    
    public boolean add(AnnouncerStatus status, boolean fireEvent, boolean updateKvd) {
        return add(status, fireEvent, updateKvd, true);
    }
    
    /**
     * The side effects run only when super.add reports the status as added, so a rejected status
     * raises no event, KVD change or database write.
     */
    public boolean add(AnnouncerStatus status, boolean fireEvent, boolean updateKvd, boolean saveToDb) {
        boolean added = super.add(status);
        if (added) {
            if (fireEvent) {
                Manager.getStoreManager().fireEvent(status);
            }
            if (updateKvd) {
                // The KVD manager is told only if it exists and the status's announcer is its
                // display or one of that display's dependents.
                if (Manager.getKVDManager() != null && 
                        (Manager.getKVDManager().getKitchenDisplay().equals(status.getAnnouncer()) ||
                         Manager.getKVDManager().getKitchenDisplay().containsDependent(status.getAnnouncer()))) {
                    Manager.getKVDManager().fireChange(status);
                }
            }    
            if (saveToDb) {
                // A failed write is logged and reported through Manager.sendExceptionEmail but not
                // rethrown, so the status stays added in memory and the method still returns true;
                // the subject leaves out terminal details when there is no terminal.
                try {
                    status.write(Manager.getDatabase(), Manager.getStore(), false);
                } catch (Exception ex) {
                    Log.e(ex);
                    Manager.sendExceptionEmail(Manager.getStore().getExtendedName() + ": Add AnnouncerStatus to DB failure: " + (Manager.getTerminal() == null ? "" : Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), "", ex);                
                }
            }
        }
        return added;
    }
    
    public boolean isIgnoreHold() {
        // Read from the configuration on every call rather than cached.
        return Configuration.getBooleanParam("TS_KVD_IGNORE_HOLD");
    }
}
