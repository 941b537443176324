/*
 * Contract for persistable objects. It covers identity and metadata accessors and write and delete
 * callbacks. It also covers lookup of the Serializer that reads, writes and deletes the object,
 * optionally by provider and parent.
 */
package com.selnoto.db;

import java.util.Date;

public interface Serializable extends WriteListener, DeleteListener, Mappable {
	long getId();
    String getName();
    String getDescription();
    Date getDisabled();
    boolean isDisabled();
    boolean isNew();
    boolean isUpdated();
    void setDisabled(Date date);
    Date getDateCreated();
    Date getDateUpdated();
    Serializer getSerializer();
    Serializer getSerializer(Object provider);
    void release();
    Serializer getSerializer(Object provider, Serializable parent);
    void resetSerializer();
    void setParent(Serializable serializable);
    Serializable getParent();
}
