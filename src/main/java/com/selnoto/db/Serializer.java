/*
 * Operations a persistence back end offers for one object. It can read the object with or without
 * a connection or result set, write it, delete it, and fetch the last generated id. It also
 * registers listeners that observe writes and deletes or veto deletes, and answers isDeletable.
 */
package com.selnoto.db;

import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.ResultSet;
import com.selnoto.ordyximpl.SQLException;

public interface Serializer {
    void read() throws SQLException;
    void read(Connection connection) throws SQLException;
    void read(Connection connection, ResultSet resultSet) throws SQLException;
    void write(Connection connection) throws SQLException;
    void write() throws SQLException;
    void delete() throws SQLException, DeleteVetoException;
    void delete(Connection connection) throws SQLException, DeleteVetoException;
    long getLastId(Connection connection) throws SQLException;
    void addDeleteListener(DeleteListener listener);
    void removeDeleteListener(DeleteListener listener);
    void addDeleteVetoListener(DeleteVetoListener listener);
    void removeDeleteVetoListener(DeleteVetoListener listener);
    void addWriteListener(WriteListener listener);
    void removeWriteListener(WriteListener listener);
    boolean isDeletable();
}
