/*
 * Holds a drawer's petty-cash entries in a synchronized Vector, and the drawer's persistence flags
 * and dates are kept in step with that list. Adding an entry links it back to this drawer, and
 * every change to the list sets updated so the drawer is written again. When this drawer is
 * written, each entry is marked serialized and clean. When it is deleted, the drawer is either
 * disabled at the event's date or reset to an unsaved state with id -1.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class CashDrawer extends SerializableAdapter {

    /**
     * Duplicates are judged by CashInOutPettyCash.equals, so two entries that compare equal can't
     * both be held.
     */
    protected final Vector<CashInOutPettyCash> pettyCash = new Vector<CashInOutPettyCash>();

    /**
     * Builds the entry from the given fields and passes it to add, which ignores it if an equal
     * entry is already held; the new object is returned either way.
     */
    public synchronized CashInOutPettyCash add(User user, Terminal terminal, long pettyCashID, String reference, Date dateTimeCreated, long amount, String currencyCode, boolean closeWithCash, String note) {
        CashInOutPettyCash p = new CashInOutPettyCash(user, terminal, pettyCashID, reference, dateTimeCreated, amount, currencyCode, closeWithCash, note);
        add(p);
        return p;
    }

    public synchronized void add(CashInOutPettyCash pettyCash) {
        if (!this.pettyCash.contains(pettyCash)) {
            this.pettyCash.addElement(pettyCash);
            // Links the entry back to this drawer so the entry can reach its owner.
            pettyCash.setCashDrawer(this);
            updated = true;
        }
    }

    public synchronized void remove(CashInOutPettyCash pettyCash) {
        if (this.pettyCash.remove(pettyCash)) {
            updated = true;
        }
    }

    public synchronized void removeAllPettyCash() {
        if (this.pettyCash.size() > 0) {
            this.pettyCash.clear();
            updated = true;
        }
    }

    /**
     * Builds a temporary entry only to compare by equals; that entry is never stored or linked to
     * this drawer.
     */
    public synchronized boolean contains(User user, Terminal terminal, long pettyCashID, String reference, Date dateTimeCreated, long amount, String currencyCode, boolean closeWithCash, String note) {
        return this.pettyCash.contains(new CashInOutPettyCash(user, terminal, pettyCashID, reference, dateTimeCreated, amount, currencyCode, closeWithCash, note));
    }

    public synchronized boolean contains(CashInOutPettyCash pettyCash) {
        return this.pettyCash.contains(pettyCash);
    }

    public synchronized CashInOutPettyCash get(CashInOutPettyCash pettyCash) {
        int i = this.pettyCash.indexOf(pettyCash);
        return i == -1 ? null : this.pettyCash.elementAt(i);
    }

    public synchronized Iterable<CashInOutPettyCash> getPettyCash() {
        // Returns a snapshot copy, so callers can iterate it while the drawer changes, and editing
        // the copy doesn't alter the drawer.
        return new Vector<CashInOutPettyCash>(this.pettyCash);
    }

    /**
     * Replaces the whole list. Each item goes through add, so equal items collapse into one.
     * updated is set even when the input is empty.
     */
    protected synchronized void setPettyCash(Iterable<CashInOutPettyCash> pettyCash) {
        this.pettyCash.clear();
        for (CashInOutPettyCash item : pettyCash) {
            add(item);
        }
        updated = true;
    }

    @Override
    public void written(final EventObject event) {
        super.written(event);

        // Only events whose source is this drawer reset the entries' flags.
        if (event.getSource().equals(this)) {
            for (final Enumeration<CashInOutPettyCash> e = this.pettyCash.elements(); e.hasMoreElements(); ) {
                final CashInOutPettyCash p = e.nextElement();
                p.setSerialized(true);
                p.setUpdated(false);
            }
        }
    }

    @Override
    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            // A Date payload is taken as the disable time. Without one, the dates restart at now
            // and id -1 marks the drawer as not stored.
            if (event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date)event.getData();
                dateUpdated = (Date)event.getData();
            } else {
                dateCreated = new Date();
                dateUpdated = dateCreated;
                id = -1L;
            }
            updated = false;
        }
    }

}
