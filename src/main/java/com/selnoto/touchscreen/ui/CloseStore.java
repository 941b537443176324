/*
 * Holds a close-store request as three confirmation flags and a closing message, moved to and from
 * a map. The keys match the field names, and `read` mirrors `write`, so a written map read back
 * into a new instance restores every field.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * Request to close the store. The flags carry the answers to the prompts of an earlier close
 * attempt, so a resend goes past them.
 */
public class CloseStore extends MappableAdapter {
    /**
     * All three flags start false on a new instance, which is the state of a first close attempt
     * with no prompt answered yet.
     */
    protected boolean checkedSynchronization;
    protected boolean confirmedUnadjustedTips;
    protected boolean confirmedClockOutUsers;
    protected String closingMessage;

    public CloseStore() {
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The base adapter reads its part of the map first, then the four fields follow.
        super.read(factory, map);
        setCheckedSynchronization(factory.getBoolean(map, "checkedSynchronization"));
        setConfirmedUnadjustedTips(factory.getBoolean(map, "confirmedUnadjustedTips"));
        setConfirmedClockOutUsers(factory.getBoolean(map, "confirmedClockOutUsers"));
        setClosingMessage(factory.getString(map, "closingMessage"));
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        // `put` is called for all four fields whatever their values, so false flags and a null
        // message are handed to the factory as well.
        Map map = super.write(factory, details);
        factory.put(map, "checkedSynchronization", isCheckedSynchronization());
        factory.put(map, "confirmedUnadjustedTips", isConfirmedUnadjustedTips());
        factory.put(map, "confirmedClockOutUsers", isConfirmedClockOutUsers());
        factory.put(map, "closingMessage", getClosingMessage());
        return map;
    }

    public boolean isCheckedSynchronization() {
        return checkedSynchronization;
    }

    public void setCheckedSynchronization(boolean checkedSynchronization) {
        this.checkedSynchronization = checkedSynchronization;
    }

    public boolean isConfirmedUnadjustedTips() {
        return confirmedUnadjustedTips;
    }

    public void setConfirmedUnadjustedTips(boolean confirmedUnadjustedTips) {
        this.confirmedUnadjustedTips = confirmedUnadjustedTips;
    }

    public boolean isConfirmedClockOutUsers() {
        return confirmedClockOutUsers;
    }

    public void setConfirmedClockOutUsers(boolean confirmedClockOutUsers) {
        this.confirmedClockOutUsers = confirmedClockOutUsers;
    }

    public String getClosingMessage() {
        return closingMessage;
    }

    public void setClosingMessage(String closingMessage) {
        this.closingMessage = closingMessage;
    }
}
