/*
 * A Serializer that stores nothing: the connection-based read, write and delete do nothing, read()
 * does nothing, and getLastId always throws. Only the no-argument write and delete notify
 * listeners. The adapter keeps three listener lists, adds each listener once and ignores null.
 * delete lets veto listeners object first, so a DeleteVetoException stops the deleted
 * notification; isDeletable runs the same veto pass and reports whether it passed.
 * SerializableAdapter uses this class when no factory supplies a serializer.
 */
package com.selnoto.db;

import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.ResultSet;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.util.EventObject;

import java.util.Vector;

public class SerializerAdapter implements Serializer {
    /**
     * The object passed as the source of every event fired here.
     */
    protected Serializable serializable = null;
    /**
     * Vectors whose additions and removals also lock the list itself, apart from the synchronized
     * fire methods.
     */
    protected final Vector<DeleteListener> deleteListeners = new Vector<>();
    protected final Vector<DeleteVetoListener> deleteVetoListeners = new Vector<>();
    protected final Vector<WriteListener> writeListeners = new Vector<>();
    
    public SerializerAdapter(Serializable serializable) {
        this.serializable = serializable;
    }
    
    @Override
    public void read(Connection connection) throws SQLException {
    }

    @Override
    public void read(Connection connection, ResultSet resultSet) throws SQLException {
    }
    
    @Override
    public void read() throws SQLException {
    }
    
    @Override
    public long getLastId(Connection connection) throws SQLException {
        throw new SQLException("No ID to provide");
    }
    
    @Override
    public void write(Connection connection) throws SQLException {
    }
    
    @Override
    public void write() throws SQLException {
        // Only notifies write listeners; if none are registered, nothing happens.
        fireWritten();
    }
    
    @Override
    public void delete(Connection connection) throws com.selnoto.ordyximpl.SQLException, DeleteVetoException {
    }

    @Override
    public void delete() throws SQLException, DeleteVetoException {
        // Vetoes come first: a DeleteVetoException propagates before any deleted listener runs.
        fireDeleting();
        fireDeleted();
    }
    
    @Override
    public boolean isDeletable() {
        // Veto listeners really receive a deleting event here, so any effects of their deleting()
        // happen even though nothing is deleted.
        boolean deletable = false;
        try {
            fireDeleting();
            deletable = true;
        } catch (DeleteVetoException ignore) {}
        return deletable;
    }
    
    @Override
    public void addDeleteListener(DeleteListener listener) {
        synchronized (deleteListeners) {
            // contains uses equals, so a listener equal to one already registered, such as a
            // SerializableAdapter with the same id, is not added.
            if (listener != null && !deleteListeners.contains(listener)) {
                deleteListeners.addElement(listener);
            }
        }
    }    

    @Override
    public void addDeleteVetoListener(DeleteVetoListener listener) {
        synchronized (deleteVetoListeners) {
            if (listener != null && !deleteVetoListeners.contains(listener)) {
                deleteVetoListeners.addElement(listener);
            }
        }
    }    

    @Override
    public void removeDeleteVetoListener(DeleteVetoListener listener) {
        synchronized (deleteVetoListeners) {
            // remove also uses equals and drops the first match; a listener that is not registered
            // is a no-op.
            deleteVetoListeners.remove(listener);
        }
    }

    @Override
    public void removeDeleteListener(DeleteListener listener) {
        synchronized (deleteListeners) {
            deleteListeners.remove(listener);
        }
    }    

    @Override
    public void addWriteListener(WriteListener listener) {
        synchronized (writeListeners) {
            if (listener != null && !writeListeners.contains(listener)) {
                writeListeners.addElement(listener);
            }
        }
    }

    @Override
    public void removeWriteListener(WriteListener listener) {
        synchronized (writeListeners) {
            writeListeners.remove(listener);
        }
    }
    
    
    /**
     * The listeners are iterated over a copy, so they may add or remove listeners during dispatch.
     * The first veto throws and the remaining veto listeners are not called.
     */
    protected synchronized void fireDeleting() throws DeleteVetoException {
        if (!deleteVetoListeners.isEmpty()) {
            final EventObject evt = new EventObject(serializable);
            Vector<DeleteVetoListener> v;
            synchronized (deleteVetoListeners) {
                v = new Vector<>(deleteVetoListeners);
            }
            for (DeleteVetoListener r : v) {
                r.deleting(evt);
            }
        }
    }
    
    /**
     * Listeners run in registration order from a copy; a runtime exception from one stops the
     * rest.
     */
    protected synchronized void fireDeleted() {
        if (!deleteListeners.isEmpty()) {
            final EventObject evt = new EventObject(serializable);
            Vector<DeleteListener> v;
            synchronized (deleteListeners) {
                v = new Vector<>(deleteListeners);
            }
            for (DeleteListener r : v) {
                r.deleted(evt);
            }
        }
    } 
    
    /**
     * One event object is shared by all write listeners.
     */
    protected synchronized void fireWritten() {
        if (!writeListeners.isEmpty()) {
            final EventObject evt = new EventObject(serializable);
            Vector<WriteListener> v;
            synchronized (writeListeners) {
                v = new Vector<>(writeListeners);
            }
            for (WriteListener r : v) {
                r.written(evt);
            }
        }
    } 
}
