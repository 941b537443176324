/*
 * Describes a message type: its name, its transaction code, and its field names, whose enumeration
 * order MessageAdapter.write follows. It also gives each field's precision and whether the field
 * is required or separated.
 */
package com.selnoto.host;

import java.util.Enumeration;

public interface MetaData {
    public String getName();

    public Enumeration getFields();

    public String getTransactionCode();

    public int getPrecision(String fieldName);

    public boolean isRequired(String fieldName);

    public boolean isSeparated(String fieldName);

    public int getFieldCount();
}
