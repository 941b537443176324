/*
 * Holds an authorisation request as flat fields that can be shown on a screen and carried in a
 * map. It is filled either by copying from the domain `com.selnoto.AuthRequest` together with a
 * `Store`, or by `read` from a map that `write` produced. `read` and `write` use the same six
 * keys, so a written map reads back into an equal object. The static `getIcon` turns a status code
 * into an image, and the instance form applies it to this request's own status.
 */
package com.selnoto.touchscreen.ui;

import com.codename1.ui.Image;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Store;

import java.util.Date;
import java.util.Map;

/**
 * An authorisation request as listed on the screens: who asked, when, for what, and its status
 * (pending, approved or declined), shown as an icon.
 */
public class AuthRequest extends MappableAdapter {
    protected long id;
    protected String creator;
    protected Date dateCreated;
    protected String description;
    protected String note;
    protected int status;

    public AuthRequest() {
    }

    /**
     * Copies the values once, so later changes to the domain object are not seen here. The creator
     * is reduced to its name, and a missing creator gives a null name instead of an exception. The
     * description is resolved through the store, which is why this constructor needs one.
     */
    public AuthRequest(Store store, com.selnoto.AuthRequest authRequest) {
        this.id = authRequest.getId();
        this.creator = authRequest.getCreator() == null ? null : authRequest.getCreator().getName();
        this.dateCreated = authRequest.getDateCreated();
        this.description = authRequest.getDescription(store);
        this.note = authRequest.getNote();
        this.status = authRequest.getStatus();
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The base adapter reads its part of the same map first, then each field is set through
        // its setter under the key that `write` uses.
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setCreator(factory.getString(map, "creator"));
        setDateCreated(factory.getDate(map, "dateCreated"));
        setDescription(factory.getString(map, "description"));
        setNote(factory.getString(map, "note"));
        setStatus(factory.getInteger(map, "status"));
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        // Starts from the base adapter's map and adds each field under the same key that `read`
        // looks for.
        Map map = super.write(factory, details);
        factory.put(map, "id", getId());
        factory.put(map, "creator", getCreator());
        factory.put(map, "dateCreated", getDateCreated());
        factory.put(map, "description", getDescription());
        factory.put(map, "note", getNote());
        factory.put(map, "status", getStatus());
        return map;
    }

    /**
     * Pending shows the remote icon in orange, approved a green tick and declined a red cross.
     */
    public static Image getIcon(int status, int size) {
        // Any status other than the three constants falls to the default and returns null, so
        // callers must cope with having no image. The size is passed through unchanged to
        // `Utilities.getIcon`.
        switch (status) {
            case com.selnoto.AuthRequest.STATUS_PENDING:
                return Utilities.getIcon("remote", 0xFFA500, size);
            case com.selnoto.AuthRequest.STATUS_APPROVED:
                return Utilities.getIcon("ok", 0x1C056, size);
            case com.selnoto.AuthRequest.STATUS_DECLINED:
                return Utilities.getIcon("cancel", 0xD5305A, size);
            default:
                return null;
        }
    }

    /**
     * Uses the current status field, so a status changed through `setStatus` or `read` picks a
     * different icon.
     */
    public Image getIcon(int size) {
        return getIcon(status, size);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
