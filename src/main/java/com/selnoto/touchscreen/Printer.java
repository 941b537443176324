/*
 * Printer that holds announcer status records. It loads them for a printer id from the local
 * announcer_status table, and adds new ones with an optional event broadcast and an optional
 * database write. Rows read from the database go straight to the superclass add. The public add
 * overloads broadcast and write by default.
 */
package com.selnoto.touchscreen;

import com.codename1.db.Cursor;
import com.codename1.db.Database;
import com.codename1.io.Log;
import com.selnoto.AnnouncerStatus;

import java.io.IOException;

public class Printer extends com.selnoto.Printer {
    /**
     * The single parameter is the announcer id; readAnnouncerStatus binds the printer id to it.
     */
    private static final String SQL_READ_ANNOUNCER_STATUS = 
            "select " +
            "store_id, " +
            "batch_id, " +
            "announcer_id, " +
            "type, " +
            "selection_remote_id, " +
            "status, " +
            "level, " +
            "quantity, " +
            "voided, " +
            "local_created, " +
            "orig_local_created, " +
            "date_created " +
            " from announcer_status " + 
            " where announcer_id=?";
     
    public Printer(final long id) {
        this.id = id;
    }

    protected void readAnnouncerStatus(Database database) throws IOException {
        readAnnouncerStatus(database, id);
    }

    protected void readAnnouncerStatus(Database database, long printerId) throws IOException {
        Cursor cursor = database.executeQuery(
                SQL_READ_ANNOUNCER_STATUS,
                printerId);
        
        try {
            while(cursor.next()) {
                AnnouncerStatus announcerStatus = new AnnouncerStatus();
                announcerStatus.read(this, cursor);
                // Calls the superclass add directly, so rows that were just read are neither
                // broadcast nor written back.
                super.add(announcerStatus);
            }
        } finally {
            cursor.close();
        }
    }
    
    @Override
    public String toString() {
        return name;
    }     
    
    @Override
    public boolean add(AnnouncerStatus announcerStatus) {
        return add(announcerStatus, true, true);
    }
    
    public boolean add(AnnouncerStatus announcerStatus, boolean broadcast) {
        return add(announcerStatus, broadcast, true);
    }
    
    public boolean add(AnnouncerStatus announcerStatus, boolean broadcast, boolean write) {
        boolean result;
        // Broadcast and write happen only when the superclass accepts the status. A write failure
        // is logged, and the method still returns true.
        if (result = super.add(announcerStatus)) {
            // The broadcast is skipped while no store manager exists.
            if (broadcast && Manager.getStoreManager() != null) {
                Manager.getStoreManager().fireEvent(announcerStatus);
            }
            if (write) {
                try {
                    announcerStatus.write(Manager.getDatabase(), Manager.getStore(), false);
                } catch (Exception err) {
                    Log.e(err);
                }
            }
        }
        return result;
    }
}
